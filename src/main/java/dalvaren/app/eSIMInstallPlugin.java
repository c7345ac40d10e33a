/*
 * Exposes eSIM checks and installation to JavaScript as the "eSimInstall" Capacitor plugin. load
 * fetches the EuiccManager on API 28 and up, and each method takes its unsupported path while that
 * field is null. isSupported and getEid answer through one JSObject held for the plugin's
 * lifetime. installESIM starts downloading a profile from an activation code.
 */
package dalvaren.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "eSimInstall")
public class eSIMInstallPlugin extends Plugin {
    EuiccManager mgr;
    private Context context;
    private Handler mHandler;
    /**
     * This object is kept between calls, so a getEid result also carries any "message" and
     * "supported" keys that an earlier isSupported call set.
     */
    JSObject ret = new JSObject();
    String TAG = "eSimInstall";

    @Override
    public void load(){
        mHandler = new Handler();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            mgr = (EuiccManager) getContext().getSystemService(Context.EUICC_SERVICE);
        }
    }

    @PluginMethod
    public boolean isSupported(PluginCall call) {
        // mgr is null below API 28. isEnabled is false when the device does not support eUICC.
        if ((mgr != null) && mgr.isEnabled()) {
            mgr.getEuiccInfo();
            Log.d(TAG, getDeviceName());
            ret.put("message","eSIM is supported your device");
            ret.put("supported",true);
        }else{
            ret.put("message","eSIM not supported your device");
            ret.put("supported",false);
        }
        call.resolve(ret);
        return false;
    }

    @PluginMethod
    public void getEid(PluginCall call){
        // Null when there is no manager; the system can also return null when the EID is
        // unavailable.
        String eid = (mgr != null) ? mgr.getEid() : null;
        ret.put("eid",eid );
        call.resolve(ret);
    }

    @PluginMethod
    public void installESIM(PluginCall call) {
        if ((mgr != null)) {
            String activationCode = call.getString("activationCode");
            DownloadableSubscription downloadedSub =
                    DownloadableSubscription.forActivationCode(activationCode);

            // The system reports the download result by sending this broadcast, limited to this
            // package. FLAG_MUTABLE lets it add the result extras.
            Intent intent = new Intent("download_subscription");
            intent.setPackage(getContext().getPackageName());

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            mgr.downloadSubscription(downloadedSub, true /* switchAfterDownload */, pendingIntent);
            // Resolves as soon as the request is handed to the system, before the download
            // finishes.
            call.resolve();
        } else {
            call.reject("eSIM not supported your device");
        }
    }
    /**
     * Example: manufacturer "vendor" with model "vendor X1" gives "Vendor X1", while model "Z5"
     * gives "Vendor Z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as it is. Null or empty input
     * returns an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
