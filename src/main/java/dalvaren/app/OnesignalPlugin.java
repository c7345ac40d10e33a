/*
 * Exposes OneSignal setup to JavaScript as the "Onesignal" Capacitor plugin. init has to run
 * before getUserId: it initialises the SDK with the app context and the appId passed from
 * JavaScript, and getUserId then reads the push user id from the device state. load also keeps the
 * plugin's bridge in a static field, so code without a plugin instance can reach it.
 */
package dalvaren.app;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

@CapacitorPlugin(name = "Onesignal")
public class OnesignalPlugin extends Plugin {

    Context context;
    /**
     * Set by load and null until then.
     */
    public static Bridge staticBridge = null;

    @Override
    public void load(){
        staticBridge = this.bridge;
        Log.d("Onesignal Plugin", "Response from Onesignal Plugin load");
    }


    @PluginMethod
    public void init(PluginCall call){
        context = getContext();
        String appId = call.getString("appId");
        Log.d("Onesignal Plugin", "Response from Onesignal Plugin init " + appId);
        // Logcat output is verbose, and no on-screen alerts are shown.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // The SDK gets its context first and the app id afterwards.
        OneSignal.initWithContext(context);
        try {
            OneSignal.setAppId(appId);
        }catch(Exception e){
            Log.d("Onesignal Plugin", "Response from Onesignal Plugin exception "+ e);

        }

        JSObject ret = new JSObject();
        // The call resolves with an empty appId even when setAppId threw, so such a failure shows
        // up only in the log.
        ret.put("appId", "");
        call.resolve(ret);
    }


    @PluginMethod
    public void getUserId(PluginCall call){
        OSDeviceState deviceState = OneSignal.getDeviceState();
        // The device state is null until init has run. The user id itself may still be null.
        if (deviceState == null) {
            call.reject("OneSignal is not initialized");
            return;
        }
        String oneSignalId = deviceState.getUserId();
        Log.d("Onesignal Plugin", "Response from Onesignal Plugin oneSignalId "+oneSignalId);
        JSObject ret = new JSObject();
        ret.put("userId", oneSignalId);
        call.resolve(ret);
    }

}
