/*
 * Robolectric tests of what the app does with incoming data pushes, Firebase messages and the boot
 * broadcast. The push helper stores the user name in CapacitorStorage, delivers the extras to a
 * new FirebaseDataReceiver and returns what the Firebase database then holds under
 * notifications/user. Each push test therefore checks both the page's preferences and the
 * database. The boot test sends the broadcast through Android, waits for the activity started by
 * the queued job and then runs the started services.
 */
package dalvaren.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firebase pushes and the start after boot. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBootTest {

    private Context context;
    private ShadowApplication android;
    private SharedPreferences storage;

    @Before
    public void boot() throws Exception {
        context = Host.boot();
        android = shadowOf((Application) context);
        // CapacitorStorage is the preferences file behind the page's Capacitor storage, so the
        // values the receiver saves here are the ones the page reads.
        storage = context.getSharedPreferences("CapacitorStorage", 0);
    }

    /**
     * Takes the class name from whichever of activityInfo or serviceInfo is set, so one helper
     * serves both receiver and service queries.
     */
    private List<String> handlers(List<ResolveInfo> found) {
        List<String> names = new ArrayList<>();
        found.forEach(info -> names.add((info.activityInfo != null ? info.activityInfo : info.serviceInfo).name));
        return names;
    }

    /** Delivers a data push to a new FirebaseDataReceiver, as Android does for every broadcast. */
    private Map<?, ?> push(String user, String... extras) {
        // The receiver reads the user from _TC_USERNAME; that name becomes the database path
        // segment and the entry's pushId.
        storage.edit().putString("_TC_USERNAME", user).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        new FirebaseDataReceiver().onReceive(context, intent);
        // Returns null when nothing was written under that user, which the rule tests rely on.
        return (Map<?, ?>) database("notifications/" + user);
    }

    private static Object database(String path) {
        return FirebaseDatabase.getInstance("https://app-database.example").getReference(path).getValue();
    }

    @Test
    public void dataPushIsSavedForThePageAndTheDatabase() throws Exception {
        // Checks that the manifest routes the FCM receive action to FirebaseDataReceiver.
        assertTrue(handlers(context.getPackageManager().queryBroadcastReceivers(
                new Intent("com.google.android.c2dm.intent.RECEIVE"), 0)).contains(FirebaseDataReceiver.class.getName()));
        // Taking the time before the push gives a lower bound for the saved timeStamp.
        long before = System.currentTimeMillis();
        // A full push sends title, body, image URL and button action both to the page's
        // preferences and to one database entry under a generated key.
        Map<?, ?> saved = push("alice", "gcm.notification.title", "Offer", "gcm.notification.body", "Half price",
                "imageurl", "https://img.example/1.png", "fb_button_action", "Open");
        assertEquals("Offer", storage.getString("messageTitle", null));
        assertEquals("Half price", storage.getString("message", null));
        assertEquals("https://img.example/1.png", storage.getString("messageImgUrl", null));
        assertEquals("Open", storage.getString("messageBtnAction", null));
        assertEquals("yes", storage.getString("displayMsgDialog", null));
        assertEquals(1, saved.size());
        String key = (String) saved.keySet().iterator().next();
        Map<?, ?> entry = (Map<?, ?>) saved.get(key);
        assertEquals("Offer", entry.get("title"));
        assertEquals("Half price", entry.get("body"));
        assertEquals("https://img.example/1.png", entry.get("imageURL"));
        assertEquals("Open", entry.get("buttonAction"));
        assertEquals("alice", entry.get("pushId"));
        // The id is a date-time style string: four digits, a word, a one- or two-digit number, a
        // dash, a dotted time, then more text, and the database entry stores the same string.
        assertTrue(storage.getString("notificationId", "").matches("\\d{4} \\S+ \\d{1,2} - \\d\\d\\.\\d\\d\\.\\d\\d .+"));
        assertEquals(storage.getString("notificationId", null), entry.get("notificationId"));
        assertTrue((Long) entry.get("timeStamp") >= before);

        // Without imageurl, gcm.notification.image fills the entry's imageURL instead.
        Map<?, ?> imaged = (Map<?, ?>) push("frank", "gcm.notification.body", "See", "gcm.notification.image",
                "https://img.example/2.png").values().iterator().next();
        assertEquals("See", imaged.get("body"));
        assertEquals("https://img.example/2.png", imaged.get("imageURL"));
    }

    @Test
    public void pushRulesChooseWhereAndWhetherItIsSaved() throws Exception {
        // save_to moves the entry from notifications/user to the named path.
        push("bob", "gcm.notification.title", "News", "gcm.notification.body", "Hello", "save_to", "whats-new");
        assertNull(database("notifications/bob"));
        assertTrue(((Map<?, ?>) database("whats-new")).values().stream().anyMatch(e -> "News".equals(((Map<?, ?>) e).get("title"))));

        // A pushid extra saves nothing to the database and instead sets runNowPopUp to yes for the
        // popup.
        assertNull(push("carol", "gcm.notification.title", "Promo", "gcm.notification.body", "Hi", "pushid", "campaign-9"));
        assertEquals("yes", context.getSharedPreferences("NextPopupDateAndTime", 0).getString("runNowPopUp", null));

        // A title marked as a support reply is not saved.
        assertNull(push("dave", "gcm.notification.title", "Acmetel Support reply", "gcm.notification.body", "Hi"));

        // A one-time-code body is still saved with a generated id in the database, but it leaves
        // notificationId in preferences at default.
        Map<?, ?> code = push("erin", "gcm.notification.title", "Code", "gcm.notification.body", "Your Acmetel one time code is 1234");
        assertEquals(1, code.size());
        assertEquals("default", storage.getString("notificationId", null));
        assertNotEquals("default", ((Map<?, ?>) code.values().iterator().next()).get("notificationId"));
    }

    @Test
    public void firebaseMessageOpensTheApp() throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Checks that the manifest routes Firebase messaging events to IncomingCallService.
        assertTrue(handlers(context.getPackageManager().queryIntentServices(message, 0)).contains(IncomingCallService.class.getName()));
        FirebaseMessagingService service = Robolectric.buildService(IncomingCallService.class).create().get();
        // A message carrying a call data entry makes the service open MainActivity.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-1").putExtra("call", "1"));
        assertEquals(MainActivity.class.getName(), android.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootOpensTheAppAndStartsTheKeepAliveService() throws Exception {
        // sendBroadcast goes through the manifest's receivers, so this also checks that the boot
        // receiver is registered for ACTION_BOOT_COMPLETED.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The activity is opened by the queued WorkManager job rather than by the receiver itself,
        // hence the wait.
        Host.waitFor(() -> android.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), android.getNextStartedActivity().getComponent().getClassName());

        // The keep-alive service posts ongoing notification 1 on VoIPServiceChannel, with a
        // content intent that opens MainActivity.
        Host.runStartedServices();
        Notification keepAlive = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("VoIPServiceChannel", keepAlive.getChannelId());
        assertTrue((keepAlive.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(keepAlive.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
