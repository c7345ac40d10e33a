/*
 * Hosts the Capacitor web app and turns launch intents into call events for the JavaScript side.
 * onCreate registers the native plugins and lets the activity show over the lock screen. It then
 * reads the launching intent's extras. A plain extra set becomes a new-incoming event, while an
 * "answered" extra from a notification button becomes an answer or hang-up event; both are handed
 * to the IncomingCallPlugin instance. An activity reopened from the recents list starts itself
 * again through bringToFront.
 */
package dalvaren.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.pantrist.firebase.dynamiclinks.CapacitorFirebaseDynamicLinks;

public class MainActivity extends BridgeActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BootReceiver", "BootReceiver hello onCreate ************");
        showWhenLockedAndTurnScreenOn();
        // These plugins are registered before super.onCreate, which builds the bridge from the
        // plugins registered so far.
        registerPlugin(IncomingCallPlugin.class);
        registerPlugin(OnesignalPlugin.class);
        registerPlugin(GetContactPlugin.class);
        registerPlugin(eSIMInstallPlugin.class);
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerPlugin(CapacitorFirebaseDynamicLinks.class);
        int flags = getIntent().getFlags();
        // This flag is set when the task is reopened from the recents list, which replays the
        // original launch intent together with its extras.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            bringToFront();
        }
        Bundle bundle = getIntent().getExtras();
        // When no plugin instance is returned, the extras below are read but nothing is forwarded.
        IncomingCallPlugin incomingCallPlugin = IncomingCallPlugin.getIncomingCallInstance();
        if(bundle != null){
            String answered = bundle.getString("answered");
            var incomingNumber = bundle.getString("displayName");
            if(incomingNumber != null) {
                // Example: "+15551234567" becomes "15551234567". NotificationServiceExtension adds
                // the plus sign when it builds this extra.
                incomingNumber = incomingNumber.replace("+","");
            }
            // incomingNumber is null when the extras have no "displayName". A call action's
            // "answered" is sent below instead.
            if(incomingCallPlugin != null && answered == null){
                JSObject result = new JSObject();
                result.put("newIncoming", true);
                result.put("incomingNumber", incomingNumber);
                incomingCallPlugin.incomingCall(result);
            }
            // The notification's answer and hang-up buttons put "true" or "false" here, with the
            // caller in "displayName".
            if(answered != null){
                Log.d("Response from native", "Response from native jsSip8888888 bbb");
                if(incomingCallPlugin != null){
                    Log.d("Response from native", "Response from native jsSip8888888 ccc");
                    JSObject result = new JSObject();
                    result.put("answered", answered);
                    result.put("value", incomingNumber);
                    result.put("incomingNumber", incomingNumber);
                    try {
                        incomingCallPlugin.incomingCall(result);
                    } catch (Exception e) {
                        Log.d("Response from", "************** Response from");
                    }
                }else{
                    Log.d("Response from native", "Response from native jsSip8888888 ddd");

                }
            }
        }
    }

    /**
     * Starts this same activity the way the launcher would. SINGLE_TOP sends it to the running
     * instance when that instance is on top, instead of stacking a copy. The new intent carries no
     * extras.
     */
    public void bringToFront() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        notificationIntent.setComponent(new ComponentName(this, getClass()));
        startActivity(notificationIntent);
    }

    private void showWhenLockedAndTurnScreenOn() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases use the
        // equivalent window flags instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
        } else {
            Window window = this.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

}
