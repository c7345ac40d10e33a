/*
 * Robolectric tests of the call notifications the page starts, the lock-screen call screens, and
 * the incoming-call notification that a OneSignal push raises. startFromPage posts a
 * TelephonyManagerPlugin call, runs the services it started through Host and reads notification
 * 12. The foreground service posts id 11, and the incoming call uses id 303. Caller names come
 * from Host.Contacts, so the tests also check that denying READ_CONTACTS shows the raw number
 * instead.
 */
package dalvaren.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.belrivia.telephony.killerh.OngoingCallNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call notifications and call screens. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Context context;
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void open() throws Exception {
        context = Host.boot();
        // READ_CONTACTS is granted before launch so lookups succeed by default; individual tests
        // deny it later to check the fallback.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        notifications = context.getSystemService(NotificationManager.class);
    }

    /**
     * Host.runStartedServices reuses one instance per service class, so a second start in the same
     * test reaches the same service, which posts id 12 again with the new text.
     */
    private Notification startFromPage(String method, String displayName, String type) throws Exception {
        Host.call(activity, "TelephonyManagerPlugin", method,
                "{\"displayName\":\"" + displayName + "\",\"type\":\"" + type + "\"}");
        Host.runStartedServices();
        return shadowOf(notifications).getNotification(12);
    }

    /**
     * Reads the caller from the CallStyle person extra; a notification without a person makes the
     * cast value null and getName throws NullPointerException.
     */
    private static String caller(Notification notification) {
        return ((Person) notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON)).getName().toString();
    }

    @Test
    public void outgoingCallDialsThenGoesOnCallAndUnknownNumbersShowThemselves() throws Exception {
        Host.Contacts.names.put("15551234", "Bob");
        // The outgoing type yields Dialing on channel 0, a CallStyle template, the contact's name
        // and a content intent that opens MainActivity.
        Notification dialing = startFromPage("startOutgoingCallService", "15551234", "outgoing");
        assertEquals("0", dialing.getChannelId());
        assertEquals("Dialing", dialing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.app.Notification$CallStyle", dialing.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Bob", caller(dialing));
        assertEquals(MainActivity.class.getName(), shadowOf(dialing.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same number with type ongoing switches the text to On call and turns on the
        // chronometer.
        Notification onCall = startFromPage("startOutgoingCallService", "15551234", "ongoing");
        assertEquals("On call", onCall.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(onCall.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // An unknown number is shown exactly as given, without the plus that GetContactInfo adds.
        assertEquals("15559999", caller(startFromPage("startOutgoingCallService", "15559999", "outgoing")));
        // Once the permission is denied, even a saved number falls back to the number itself.
        shadowOf((Application) context).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("without the contacts permission", "15551234",
                caller(startFromPage("startOutgoingCallService", "15551234", "outgoing")));
    }

    @Test
    public void ongoingAndForegroundServicesPostTheirNotifications() throws Exception {
        // The ongoing service posts its On call notification under the same id 12 as the outgoing
        // one.
        Notification onCall = startFromPage("startOngoingCallService", "15551234", "ongoing");
        assertEquals("On call", onCall.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(onCall.contentIntent).getSavedIntent().getComponent().getClassName());
        // A sticky restart hands the service no intent.
        assertEquals(Service.START_STICKY,
                Robolectric.buildService(OngoingCallNotificationService.class).create().get().onStartCommand(null, 0, 1));
        // The ongoing service shows the raw number when it may not read contacts, just as the
        // outgoing one does.
        shadowOf((Application) context).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("without the contacts permission", "15551234",
                caller(startFromPage("startOngoingCallService", "15551234", "ongoing")));

        // Empty name and type are enough for the foreground service, which posts notification 11
        // rather than 12.
        startFromPage("startForegroundService", "", "");
        Notification foreground = shadowOf(notifications).getNotification(11);
        assertEquals(MainActivity.class.getName(),
                shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void lockScreenCallScreensSetAndClearTheIncomingFlag() throws Exception {
        // The killerh IncomingActivity shows over the lock screen and, once set up, stores the
        // string true as incomingCall.
        com.belrivia.telephony.killerh.IncomingActivity plugin =
                Robolectric.buildActivity(com.belrivia.telephony.killerh.IncomingActivity.class).setup().get();
        assertTrue(shadowOf(plugin).getShowWhenLocked());
        assertEquals("true", context.getSharedPreferences("IncomingData", 0).getString("incomingCall", null));

        // Each pair names a button and the answered extra expected on the intent it opens: answer
        // gives true and reject gives false.
        String[][] buttons = {{"gotoMain", "true"}, {"rejectCall", "false"}};
        for (String[] button : buttons) {
            // The app's own IncomingActivity also sets the flag on creation, before any button is
            // pressed.
            IncomingActivity screen = Robolectric.buildActivity(IncomingActivity.class).setup().get();
            assertEquals("true", context.getSharedPreferences("IncomingData", 0).getString("incomingCall", null));
            screen.findViewById(button[0].equals("gotoMain") ? R.id.answer : R.id.reject).performClick();
            // Either button clears every key in the IncomingData preferences, not only the flag.
            assertTrue(context.getSharedPreferences("IncomingData", 0).getAll().isEmpty());
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(button[1], opened.getStringExtra("answered"));
        }
    }

    /**
     * Builds an FCM intent in OneSignal's payload shape: custom holds the notification id as i and
     * the app's data as a.
     */
    private Notification pushToOneSignal(String id, String data) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("from", "1234567890").putExtra("alert", "Call")
                .putExtra("custom", "{\"i\":\"" + id + "\",\"a\":" + data + "}");
        // Notifications are cleared first, so a count of exactly one shows that the only
        // notification is the app's 303 and that OneSignal posted none of its own.
        notifications.cancelAll();
        new com.onesignal.FCMBroadcastReceiver().onReceive(context, push);
        // The SDK handles the push on its own threads, so the test polls until id 303 appears,
        // giving up after 100 rounds of idling and 100 ms sleeps.
        Host.waitFor(() -> shadowOf(notifications).getNotification(303) != null);
        assertEquals("OneSignal shows none of its own", 1, shadowOf(notifications).size());
        return shadowOf(notifications).getNotification(303);
    }

    @Test
    public void oneSignalCallPushPostsTheIncomingCallNotification() throws Exception {
        Host.call(activity, "Onesignal", "init", "{\"appId\":\"5eb5a37e-b458-11e3-ac11-000c2940e62c\"}");
        // The contact is saved with a plus because the app adds one to the number taken from the
        // title before looking it up.
        Host.Contacts.names.put("+15551234", "Carol");
        Notification call = pushToOneSignal("2c1a7b7e-0b5c-4a6e-9a1c-1f6f9d1f0001",
                "{\"title\":\"incoming call from 15551234\",\"destination\":\"200\"}");
        assertEquals("Incoming call", call.getChannelId());
        assertEquals("Carol", caller(call));
        // Answer and decline both open MainActivity with the plus number; only the answered extra
        // differs, true for answer and false for decline.
        String[][] actions = {{Notification.EXTRA_ANSWER_INTENT, "true"}, {Notification.EXTRA_DECLINE_INTENT, "false"}};
        for (String[] action : actions) {
            Intent intent = shadowOf((PendingIntent) call.extras.getParcelable(action[0])).getSavedIntent();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(action[1], intent.getStringExtra("answered"));
            assertEquals("+15551234", intent.getStringExtra("displayName"));
        }

        shadowOf((Application) context).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("without the contacts permission", "+15551234", caller(pushToOneSignal("2c1a7b7e-0b5c-4a6e-9a1c-1f6f9d1f0003",
                "{\"title\":\"incoming call from 15551234\",\"destination\":\"200\"}")));
        // A push without a title still raises the call, and its answer intent carries an empty
        // displayName.
        Notification untitled = pushToOneSignal("2c1a7b7e-0b5c-4a6e-9a1c-1f6f9d1f0002", "{\"destination\":\"200\"}");
        assertEquals("", shadowOf((PendingIntent) untitled.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT))
                .getSavedIntent().getStringExtra("displayName"));
    }
}
