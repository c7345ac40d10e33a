package dalvaren.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Context;
import android.content.Intent;

import com.belrivia.telephony.killerh.TelephonyManagerPlugin;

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
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        notifications = context.getSystemService(NotificationManager.class);
    }

    private Notification startFromPage(String method, String displayName, String type) throws Exception {
        Host.call(activity, "TelephonyManagerPlugin", method,
                "{\"displayName\":\"" + displayName + "\",\"type\":\"" + type + "\"}");
        Host.runStartedServices();
        return shadowOf(notifications).getNotification(12);
    }

    private static String caller(Notification notification) {
        return ((Person) notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON)).getName().toString();
    }

    @Test
    public void outgoingCallDialsThenGoesOnCallAndUnknownNumbersShowThemselves() throws Exception {
        Host.Contacts.names.put("15551234", "Bob");
        Notification dialing = startFromPage("startOutgoingCallService", "15551234", "outgoing");
        assertEquals("0", dialing.getChannelId());
        assertEquals("Dialing", dialing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.app.Notification$CallStyle", dialing.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Bob", caller(dialing));

        Notification onCall = startFromPage("startOutgoingCallService", "15551234", "ongoing");
        assertEquals("On call", onCall.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(onCall.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        assertEquals("15559999", caller(startFromPage("startOutgoingCallService", "15559999", "outgoing")));
    }

    @Test
    public void ongoingAndForegroundServicesPostTheirNotifications() throws Exception {
        Notification onCall = startFromPage("startOngoingCallService", "15551234", "ongoing");
        assertEquals("On call", onCall.extras.getString(Notification.EXTRA_TEXT));

        startFromPage("startForegroundService", "", "");
        Notification foreground = shadowOf(notifications).getNotification(11);
        assertEquals(TelephonyManagerPlugin.class.getName(),
                shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void lockScreenCallScreensSetAndClearTheIncomingFlag() throws Exception {
        com.belrivia.telephony.killerh.IncomingActivity plugin =
                Robolectric.buildActivity(com.belrivia.telephony.killerh.IncomingActivity.class).setup().get();
        assertTrue(shadowOf(plugin).getShowWhenLocked());
        assertEquals("true", context.getSharedPreferences("IncomingData", 0).getString("incomingCall", null));

        String[][] buttons = {{"gotoMain", "true"}, {"rejectCall", "false"}};
        for (String[] button : buttons) {
            IncomingActivity screen = Robolectric.buildActivity(IncomingActivity.class).setup().get();
            assertEquals("true", context.getSharedPreferences("IncomingData", 0).getString("incomingCall", null));
            screen.findViewById(button[0].equals("gotoMain") ? R.id.answer : R.id.reject).performClick();
            assertTrue(context.getSharedPreferences("IncomingData", 0).getAll().isEmpty());
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(button[1], opened.getStringExtra("answered"));
        }
    }
}
