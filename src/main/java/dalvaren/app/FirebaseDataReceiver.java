/*
 * Handles an incoming push-message broadcast in two stages. The first stage copies the intent
 * extras into instance fields and into the CapacitorStorage preferences that the web layer reads;
 * it writes defaults for absent keys and mostly sets displayMsgDialog to yes. In the second stage,
 * if a displayable key arrived and the title is not a support-chat one, it either resets the
 * fields and flags NextPopupDateAndTime to pop up now, or writes a notification record to the
 * Firebase Realtime Database. All state lives in instance fields, so values from one call can
 * carry into the next call on the same instance.
 */
package dalvaren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDataReceiver extends BroadcastReceiver {

    private final String TAG = "FirebaseDataReceiver";
    public static final String DEFAULT = "N/A";

    /**
     * hasMessage becomes yes once a title, body, image or label key is seen, and it gates the
     * second stage. notificationId mirrors the preference stored under the same name.
     */
    String hasMessage = "",
    notificationId = "default",
    finishRates = "no",
    attchUrl = "NoVinotaAtt";

    // Rate updates collected from the incoming extras
    String hasRates = "";
    /**
     * Parallel lists: index i of ratePositions holds the position digit taken from a
     * rateUpdateValue key, and index i of rateJson holds that key's value.
     */
    ArrayList<Integer> ratePositions = new ArrayList<Integer>();
    ArrayList<String> rateJson = new ArrayList<String>();

    /**
     * Set to 1 when the title contains the support-chat text, which keeps the second stage from
     * running.
     */
    int insertToCustomer_chat_fb = 0;
    /**
     * Values for the database record. fbUpdateOrNot starts as yes and turns to no when a
     * google.c.a.c_l label arrives, which blocks the write unless fbPushID is update_fb.
     */
    String fbTitle = "Acmetel",
    fbBody = "Acmetel",
    fbSubtitle = "Acmetel",
    fbPushID = "no_id",
    fbButtonAction = "Continue",
    icon_url_fb = "default_icon",
    imageurl = "default_image",
    fbUpdateOrNot = "yes";

    @Override
    public void onReceive(Context context, Intent intent) {

	Log.d(TAG, "I'm in!!! Incoming Call Onesignal");

        // Without extras the first stage is skipped entirely, and the second stage runs on
        // whatever the fields already hold.
        if(intent.getExtras() != null) {
            for (String key: intent.getExtras().keySet())
            {
                Log.d(TAG,key + " : " + (intent.getExtras().get(key) != null ? intent.getExtras().get(key) : "NULL"));
            }


            // Defaults for keys that may be absent are written before the main loop, so a key that
            // is present overwrites its default there.
            if(!intent.getExtras().keySet().contains("imageid")){
                SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                editor.putString("messageImgId", "no_id");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }

            if(!intent.getExtras().keySet().contains("imageurl")){
                // The absent-key value is "default", which differs from the field's initial
                // "default_image".
                imageurl = "default";
                SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                editor.putString("messageImgUrl", "default");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }

            if(!intent.getExtras().keySet().contains("fb_button_action")){
                fbButtonAction = "default";
                SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                editor.putString("messageBtnAction", "default");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }

            if(!intent.getExtras().keySet().contains("view_msg_name")){
                SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                editor.putString("view_msg_name", "View Message");
                editor.putString("displayMsgDialog", "yes");
                editor.apply();
            }

            if(!intent.getExtras().keySet().contains("notificationId")){
                notificationId = "default";
                SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                editor.putString("notificationId", "default");
                editor.apply();
            }

            // Each branch below tests the key on its own, so one key can trigger several branches.
            // The branches that use contains also match any key that merely includes the text.
            // Every matched branch expects a non-null value.
            for (String key : intent.getExtras().keySet()) {

                Object value = intent.getExtras().get(key);
                if (key.equals("gcm.notification.title")) {
                    hasMessage = "yes";
                    fbTitle = value.toString();

                    // A support-chat title still fills the preferences here, but it later skips
                    // both the database write and the popup flag.
                    if(value.toString().contains("Acmetel Support")){
                        insertToCustomer_chat_fb = 1;
                    }

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageTitle", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("gcm.notification.body")) {
                    hasMessage = "yes";
                    fbBody = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("message", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("gcm.notification.image")) {
                    hasMessage = "yes";
                    imageurl = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageImgUrl", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }


                if (key.equals("google.c.a.c_l")) {
                    hasMessage = "yes";
                    // google.c.a.c_l and gcm.notification.subtitle both set the subtitle and
                    // messageLabel. Only the first one also sets fbUpdateOrNot to no.
                    fbSubtitle = value.toString();
                    fbUpdateOrNot = "no";

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageLabel", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("gcm.notification.subtitle")) {
                    hasMessage = "yes";
                    fbSubtitle = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageLabel", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                // key_tid, key_att and key_status go to preferences under their own names and
                // touch no field.
                if (key.equals("key_tid")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("key_tid", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("key_att")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("key_att", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("key_status")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("key_status", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                // The last character of the key is the rate's position
                if (key.contains("rateUpdateValue")) {
                    hasRates = "yes";
                    // Only one character is read, so positions run from 0 to 9. For example,
                    // rateUpdateValue12 yields 2, and a last character that is not a digit makes
                    // parseInt throw NumberFormatException.
                    ratePositions.add( Integer.parseInt( String.valueOf( key.charAt( (key.length() - 1) ) ) ) );
                    rateJson.add( value.toString() );
                }

                // Any key containing pushid sets fbPushID, which then picks the branch in the
                // second stage.
                if (key.contains("pushid")) {
                    fbPushID = value.toString();
                }

                if (key.contains("icon_url_fb")) {
                    icon_url_fb = value.toString();
                }

                // Both this branch and gcm.notification.image write messageImgUrl and imageurl.
                // Whichever key the loop reaches last wins, because this code does not control the
                // key order of the Bundle.
                if (key.contains("imageurl")) {
                    imageurl = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageImgUrl", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.contains("imageid")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageImgId", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                // Updates notificationId but, unlike most branches, leaves displayMsgDialog
                // unchanged.
                if (key.contains("notificationId")) {
                    notificationId = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("notificationId", value.toString());
                    editor.apply();
                }

                if (key.equals("fb_button_action")) {
                    fbButtonAction = value.toString();

                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("messageBtnAction", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if (key.equals("view_msg_name")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                    editor.putString("view_msg_name", value.toString());
                    editor.putString("displayMsgDialog", "yes");
                    editor.apply();
                }

                if(key.equals("finishRates")){
                    finishRates = value.toString();
                }

            }
    
            Log.d(TAG, "hasMessage " + hasMessage + " insertToCustomer_chat_fb " + insertToCustomer_chat_fb + " fbPushID " + fbPushID);
        }

        // The second stage needs hasMessage set by this call or by an earlier call on this
        // instance, and it skips support-chat titles.
        if (hasMessage.equals("yes") && insertToCustomer_chat_fb != 1) {

            Log.d(TAG, "************************** Pass 1");

            // A real push id (anything other than no_id or update_fb) shows the message as a popup
            // instead of storing it. The fields go back to defaults and nothing is written to the
            // database. The reset title, body and subtitle differ from the initial field values.
            if(!fbPushID.equals("no_id") && !fbPushID.equals("update_fb") ) {

                Log.d(TAG, "************************** Pass 2");

                fbTitle = "Acmetel Networks";
                fbBody = "Acmetel Networks";
                fbSubtitle = "Acmetel Networks";
                fbPushID = "no_id";
                fbButtonAction = "Continue";
                icon_url_fb = "default_icon";
                imageurl = "default_image";
                notificationId = "default";

                // Flag the notification popup to run now
                SharedPreferences.Editor editor = context.getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                editor.putString("runNowPopUp", "yes");
                editor.apply();

            } else {

                // This branch is reached only with no_id or update_fb. With no_id, the record is
                // written unless a google.c.a.c_l label arrived; update_fb forces the write either
                // way.
                if (fbUpdateOrNot.equals("yes") || fbPushID.equals("update_fb")) {

                    Log.d(TAG, "************************** Pass 3");

                    // Timestamp string in the default locale, made of a four-digit year, a short
                    // month name and the day, then 12-hour time as hh.mm.ss with an AM/PM marker.
                    // It is used as the record's notificationId.
                    String date = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa").format(new Date());

                    // A one-time-code message keeps its previous notificationId preference. Every
                    // other message stores the new timestamp there, which matches the record.
                    if (!fbBody.toLowerCase().contains("your acmetel one time code is")) {
                        SharedPreferences.Editor editor = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
                        editor.putString("notificationId", date);
                        editor.apply();
                    }

                    FirebaseDatabase database = FirebaseDatabase.getInstance("https://app-database.example");
                    DatabaseReference notificationRef = database.getReference("/");

                    Map<String, Object> taskMap = new HashMap<String, Object>();
                    taskMap.put("body", fbBody);
                    taskMap.put("buttonAction", fbButtonAction);
                    taskMap.put("button_name", fbButtonAction);
                    taskMap.put("iconURL", icon_url_fb);
                    taskMap.put("imageURL", imageurl);
                    // pushId in the record is the stored _TC_USERNAME, or no_Id if none is stored,
                    // and not fbPushID.
                    taskMap.put("pushId", context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("_TC_USERNAME", "no_Id"));
                    taskMap.put("subTitle", fbSubtitle);
                    // A server placeholder that the database replaces with its own time in
                    // milliseconds.
                    taskMap.put("timeStamp", ServerValue.TIMESTAMP);
                    taskMap.put("title", fbTitle);
                    taskMap.put("notificationId", date);
                    // push() only generates a unique child key on the device. Nothing is written
                    // until setValue below.
                    String key = notificationRef.push().getKey();

                    // A message with a save_to extra goes to the shared whats-new list. Every
                    // other message goes under the user's own notifications node, keyed by the
                    // same username used for pushId.
                    if(!intent.getExtras().keySet().contains("save_to")) {
                        notificationRef.child("notifications").child(context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("_TC_USERNAME", "no_Id")).child(key).setValue(taskMap);
                    }else{
                        notificationRef.child("whats-new").child(key).setValue(taskMap);
                    }
                }

            }

            // Only hasMessage is cleared. The other fields keep their values for any later call on
            // this instance.
            hasMessage = "";
        }

    }
}
