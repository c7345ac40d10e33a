package dalvaren.app;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start example: Android launches MainActivity with the launcher intent, and this
 * prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.boot();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("dalvaren.app");
        MainActivity activity = Host.launch(launcher);
        Bridge bridge = activity.getBridge();
        System.out.println("activity: " + activity.getComponentName().flattenToShortString());
        System.out.println("page: " + Shadows.shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("plugins: " + bridge.getPlugin("IncomingUI"));
    }
}
