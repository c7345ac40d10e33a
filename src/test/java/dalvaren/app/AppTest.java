/*
 * Robolectric tests that boot the app through Host, open MainActivity as the launcher would, and
 * then drive each Capacitor plugin by posting the JSON messages the page would send. Host.call
 * returns only the last script the bridge evaluated in the WebView, so each assertion matches
 * fragments such as the method name, the success flag or one answer field. The device state the
 * plugins read is set through Robolectric shadows between calls: permissions, the eUICC, running
 * tasks, notifications and shared preferences. Each test starts from a fresh boot and launch.
 */
package dalvaren.app;

import android.Manifest;
import android.app.Application;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.euicc.EuiccManager;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the page does through the bridge of the app that the launcher opened. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // boot must run before the launch: it clears the library singletons left from the previous
        // test and registers the providers, including the contacts one, before the activity is
        // created.
        Host.boot();
        activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launcherOpensTheBridgeWithThePageAndThePlugins() throws Exception {
        Bridge bridge = activity.getBridge();
        // Robolectric's WebView loads nothing itself, so the test checks only that the bridge
        // pointed it at the local server's root.
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[]{"IncomingUI", "Onesignal", "GetContactInfo", "eSimInstall",
                "TelephonyManagerPlugin", "CapacitorFirebaseDynamicLinks"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // The page is fetched straight from the bridge's local server with a hand-built main-frame
        // GET that has no headers and no redirect, and its body is read for the heading.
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
    public void getDisplayNameAsksForContactsThenAnswersTheContactOrThePlusNumber() throws Exception {
        // Without READ_CONTACTS the first lookup fails and requests the permission with request
        // code 225; granting it on the following line lets the later lookups succeed.
        assertTrue(Host.call(activity, "GetContactInfo", "getDisplayName", "{\"displayName\":\"15551234\"}")
                .contains("\"methodName\":\"getDisplayName\",\"success\":false"));
        assertEquals(225, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The saved number answers its contact name, while the unsaved number comes back as the
        // number with a plus prepended.
        Host.Contacts.names.put("15551234", "Alice");
        assertTrue(Host.call(activity, "GetContactInfo", "getDisplayName", "{\"displayName\":\"15551234\"}")
                .contains("\"displayName\":\"Alice\""));
        assertTrue(Host.call(activity, "GetContactInfo", "getDisplayName", "{\"displayName\":\"15559999\"}")
                .contains("\"displayName\":\"+15559999\""));
    }

    @Test
    @Config(shadows = EuiccDevice.class)
    public void eSimPluginReadsTheEuiccAndDownloadsTheCallersCode() throws Exception {
        // The EuiccDevice shadow replaces the system EuiccManager for this test, so its enabled
        // flag, its EID and the last download can be set and read.
        EuiccDevice euicc = Shadow.extract(activity.getSystemService(EuiccManager.class));
        // A fresh shadow reports the eUICC as disabled, so isSupported answers false until
        // setIsEnabled(true).
        assertTrue(Host.call(activity, "eSimInstall", "isSupported", "{}").contains("\"supported\":false"));
        euicc.setIsEnabled(true);
        euicc.setEid("89049032000001000000000000000001");
        assertTrue(Host.call(activity, "eSimInstall", "isSupported", "{}").contains("\"supported\":true"));
        assertTrue(Host.call(activity, "eSimInstall", "getEid", "{}").contains("\"eid\":\"89049032000001000000000000000001\""));
        // installESIM hands the activation code on unchanged: the download the shadow recorded
        // carries exactly the string the page sent.
        assertTrue(Host.call(activity, "eSimInstall", "installESIM", "{\"activationCode\":\"LPA:1$smdp.example$K2-1\"}")
                .contains("\"methodName\":\"installESIM\",\"success\":true"));
        assertEquals("LPA:1$smdp.example$K2-1", EuiccDevice.lastDownload.getEncodedActivationCode());
    }

    @Test
    public void incomingUiRingsOnlyInFrontWithoutAnOngoingCallAndDismissesTheCall() throws Exception {
        IncomingCallPlugin plugin = (IncomingCallPlugin) activity.getBridge().getPlugin("IncomingUI").getInstance();
        Uri ringtone = Uri.parse("android.resource://dalvaren.app/" + R.raw.ringtone);
        // Registers a duration for the ringtone resource so ShadowMediaPlayer can prepare it, and
        // raises the ring stream volume above zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A running task whose base activity is MainActivity counts as the app being in front; it
        // is installed only after the first playRingTone.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity.getComponentName();

        // With no tasks set, playRingTone still reports success but leaves the player stopped.
        assertTrue(Host.call(activity, "IncomingUI", "playRingTone", "{}").contains("\"methodName\":\"playRingTone\",\"success\":true"));
        assertFalse("in the background", plugin.r.isPlaying());

        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        Host.call(activity, "IncomingUI", "playRingTone", "{}");
        assertTrue(plugin.r.isPlaying());
        assertTrue(Host.call(activity, "IncomingUI", "stopRingTone", "{}").contains("\"methodName\":\"stopRingTone\",\"success\":true"));
        assertFalse(plugin.r.isPlaying());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // An ongoing notification with id 303 on the Incoming call channel keeps the ringtone
        // silent even with the app in front.
        notifications.notify(303, new Notification.Builder(activity, "Incoming call")
                .setSmallIcon(R.drawable.icon).setOngoing(true).build());
        Host.call(activity, "IncomingUI", "playRingTone", "{}");
        assertFalse("an ongoing notification shows", plugin.r.isPlaying());

        assertTrue(Host.call(activity, "IncomingUI", "dismissIncomingNotification", "{}")
                .contains("\"methodName\":\"dismissIncomingNotification\",\"success\":true"));
        // dismissIncomingNotification removes the ongoing notification, leaving none active.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void callActionsReachThePageAsIncomingCallReceived() throws Exception {
        // Each pair is the answered extra sent and the value expected in the event: the string
        // true or false arrives as a JSON boolean.
        String[][] actions = {{"true", "true"}, {"false", "false"}};
        for (String[] action : actions) {
            // Each launch carries a plus-prefixed number, and the event's value comes back without
            // the plus.
            MainActivity opened = Host.launch(new Intent(activity, MainActivity.class)
                    .putExtra("answered", action[0]).putExtra("displayName", "+15551234"));
            // Registering the listener is enough to get the pending event back as the last
            // evaluated script.
            String event = Host.call(opened, "IncomingUI", "addListener", "{\"eventName\":\"incomingCallReceived\"}");
            assertTrue(event, event.contains("\"value\":\"15551234\"") && event.contains("\"answered\":" + action[1]));
        }
    }

    @Test
    public void onesignalInitStartsTheSdkWithTheAppIdAndGetUserIdAnswersTheDevicesUser() throws Exception {
        // Before init the SDK has no device state to answer from.
        Host.field(OneSignal.class, "appContext").set(null, null);
        assertTrue(Host.call(activity, "Onesignal", "getUserId", "{}").contains("\"methodName\":\"getUserId\",\"success\":false"));
        // Seeding GT_PLAYER_ID in the SDK's own preferences file gives getUserId an id to answer
        // once init has run.
        activity.getSharedPreferences("OneSignal", 0).edit().putString("GT_PLAYER_ID", "user-7").commit();
        // init answers with an empty appId field, while the SDK keeps the real id in its delayed
        // start-up parameters, which are read reflectively below.
        assertTrue(Host.call(activity, "Onesignal", "init", "{\"appId\":\"5eb5a37e-b458-11e3-ac11-000c2940e62c\"}")
                .contains("\"appId\":\"\""));
        // Offline, the SDK holds the app id for its start-up until its remote parameters come.
        Object startUp = Host.field(OneSignal.class, "delayedInitParams").get(null);
        assertEquals("5eb5a37e-b458-11e3-ac11-000c2940e62c", Host.field(startUp.getClass(), "appId").get(startUp));
        assertTrue(Host.call(activity, "Onesignal", "getUserId", "{}").contains("\"userId\":\"user-7\""));
    }

    /**
     * Drains the response stream into memory and decodes it as UTF-8 for the substring check.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
