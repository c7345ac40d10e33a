/*
 * A Capacitor plugin named GetContactInfo. Its getDisplayName method resolves a phone number to a
 * contact name through the PhoneLookup content provider and returns the number with a leading +
 * when no name is found.
 */
package dalvaren.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GetContactInfo")
public class GetContactPlugin extends Plugin {

    @Override
    public void load() {
        // Called when the plugin is first constructed in the bridge
    }

    Uri uri;

    /**
     * Resolves a phone number to a contact name, falling back to "+" plus the number. Without
     * READ_CONTACTS, this asks for the permission with request code 225 and rejects the call.
     */
    @PluginMethod
    public void getDisplayName(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The number is read from the displayName argument, so the same key carries the number
            // in and the name out.
            String phoneNumber = call.getString("displayName");

            Log.d("GetContactInfo",phoneNumber);
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = this.getContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            String displayName = "";
            JSObject ret = new JSObject();

            // The number from the UI has no leading "+"
            ret.put("displayName", "+"+phoneNumber);

            // The + form stays as the result when the cursor is null or empty, and it replaces a
            // null DISPLAY_NAME. Only the first matching row is used.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (displayName == null) {
                        displayName = "+" + phoneNumber;
                    }
                    ret.put("displayName", displayName);
                }
                cursor.close();
            }
            call.resolve(ret);
            }
        else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 225);
                call.reject("Contacts permission not granted");
            }

    }

    /**
     * Strips every non-digit. For 11 or more digits, it then inserts a space after the first digit
     * and a hyphen at index 7 of the result, so 15551234567 becomes 1 55512-34567. Shorter inputs
     * come back as bare digits.
     */
    private String normalizePhoneNumber(String phoneNumber) {
        phoneNumber = phoneNumber.replaceAll("\\D", "");
        StringBuilder normPhoneNumberBuilder = new StringBuilder(phoneNumber);
        if (normPhoneNumberBuilder.length() >= 11) {
            normPhoneNumberBuilder.insert(1, " ");
            normPhoneNumberBuilder.insert(7, "-");
        }
        return normPhoneNumberBuilder.toString();
    }
}
