package dalvaren.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the page does through the bridge of the app that the launcher opened. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void open() throws Exception {
        Host.boot();
        activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launcherOpensTheBridgeWithThePageAndThePlugins() throws Exception {
        Bridge bridge = activity.getBridge();
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[]{"IncomingUI", "Onesignal", "GetContactInfo", "eSimInstall",
                "TelephonyManagerPlugin", "CapacitorFirebaseDynamicLinks"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(
                new android.webkit.WebResourceRequest() {
                    public android.net.Uri getUrl() { return android.net.Uri.parse("http://localhost/"); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                });
        assertTrue(read(page.getData()).contains("<h1>Dalvaren</h1>"));
    }

    @Test
    public void getDisplayNameAnswersTheContactOrThePlusNumber() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Host.Contacts.names.put("15551234", "Alice");
        assertTrue(Host.call(activity, "GetContactInfo", "getDisplayName", "{\"displayName\":\"15551234\"}")
                .contains("\"displayName\":\"Alice\""));
        assertTrue(Host.call(activity, "GetContactInfo", "getDisplayName", "{\"displayName\":\"15559999\"}")
                .contains("\"displayName\":\"+15559999\""));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
