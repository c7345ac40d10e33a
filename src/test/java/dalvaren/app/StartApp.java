/*
 * Boots Host, launches the launcher activity under Robolectric and prints three things from its
 * Capacitor Bridge: the activity's short component name, the WebView's last loaded URL next to the
 * expected index.html under the server base path, and the keys of the Bridge's plugins map.
 */
package dalvaren.app;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: Android, here Robolectric, opens MainActivity with the launcher
 * intent, and this prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.boot();
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Bridge bridge = activity.getBridge();
        System.out.println("activity: " + activity.getComponentName().flattenToShortString());
        System.out.println("page:     " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
                + " (" + bridge.getServerBasePath() + "/index.html)");
        // Host.field is used here as a reflective Field, read on this bridge; the cast assumes the
        // field holds a Map.
        System.out.println("plugins:  " + ((Map<?, ?>) Host.field(Bridge.class, "plugins").get(bridge)).keySet());
    }
}
