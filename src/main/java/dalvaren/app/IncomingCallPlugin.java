/*
 * A Capacitor plugin, IncomingUI, that passes incoming-call events from native code to the web
 * layer and controls the ringtone and the call notification. load stores the bridge in a static
 * field, so code without a plugin reference can fetch the instance through getIncomingCallInstance
 * and call incomingCall, which emits incomingCallReceived to JS listeners. playRingTone and
 * stopRingTone share the Ringtone field r.
 */
package dalvaren.app;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "IncomingUI")
public class IncomingCallPlugin extends Plugin {

    /**
     * Assigned only in load, so it holds the bridge of the most recently loaded instance.
     */
    public static Bridge staticBridge;

    @Override
    public void load() {
    
        staticBridge = this.bridge;
        Log.d("Response from native", "Response from native xxxxxx " + staticBridge);
    }

    public void incomingCall(JSObject data) {
        String incomingNumber = data.getString("value");
        String answered = data.getString("answered");
        JSObject ret = new JSObject();
        ret.put("value", incomingNumber);
        // parseBoolean yields true only for "true" in any letter case; null or any other text
        // becomes false.
        ret.put("answered", Boolean.parseBoolean(answered));
        // The last argument keeps the event until a listener attaches, so an event fired before
        // the web layer subscribes still reaches it.
        notifyListeners("incomingCallReceived", ret, true);
    }

    /**
     * Looks up the registered plugin through the static bridge.
     *
     * @return the IncomingCallPlugin instance, or null if the bridge or plugin is not available
     */
    public static IncomingCallPlugin getIncomingCallInstance() {
        Log.d("Response from native", "Response from native jsSip8888888 eee " + staticBridge);
        // Returns null before the plugin has loaded or when the web view is gone, so callers must
        // check for null.
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        } else {
            Log.d("Response from native", "Response from native jsSip8888888 fff");
        }

        PluginHandle handle = staticBridge.getPlugin("IncomingUI");

        if (handle == null) {
            return null;
        } else {
            return (IncomingCallPlugin) handle.getInstance();
        }
    }

    @PluginMethod
    public void dismissIncomingNotification (PluginCall call) {
        
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationServiceExtension.NOTIFICATION_ID);
        call.resolve();
    }



    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(Integer.MAX_VALUE);
        // Returns true as soon as any returned task has a base activity from this package.
        for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
            if (appProcess.baseActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNotificationOngoing(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = new StatusBarNotification[0];
        // Below Android M the array stays empty and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNotifications = notificationManager.getActiveNotifications();
        }
        for (StatusBarNotification activeNotification : activeNotifications) {
            // Any ongoing notification of this app counts, including the foreground notification
            // posted by BackgroundWakeUpService. So while that service runs on Android M or later,
            // playRingTone stays silent.
            if (activeNotification.isOngoing()) {
                return true;
            }
        }
        return false;
    }

    Ringtone r;
    @PluginMethod
    public void playRingTone(PluginCall call) {
        String packageName = getContext().getPackageName();

        // Points at the bundled raw ringtone through an android.resource URI built from the
        // package name and the resource id.
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.ringtone);
        // An earlier ringtone is stopped before r is replaced, so none rings out of stopRingTone's reach.
        if (r != null) {
            r.stop();
        }
        r = RingtoneManager.getRingtone(getContext(), uri);

        boolean hasOngoingNotification = isNotificationOngoing(getContext());

        Log.d("playRingTone***", String.valueOf(hasOngoingNotification));

        if (r != null && isAppInForeground(getContext()) && !hasOngoingNotification) {
            // Play only when no ongoing notification is shown
            r.play();
        }else{
            // When a condition fails, the new ringtone is stopped. The call resolves in every
            // case, so JS cannot tell whether the ringtone played.
            if (r != null) {
                r.stop();
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void stopRingTone(PluginCall call) {
        if (r != null) {
            r.stop();
        }
        call.resolve();
    }
}
