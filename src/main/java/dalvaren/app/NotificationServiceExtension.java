/*
 * Turns an incoming-call push from OneSignal into the app's own ringing call notification.
 * remoteNotificationReceived reads the caller and destination from the push data and builds
 * pending intents that reopen MainActivity to open the call view, answer or hang up. It then looks
 * up a contact name and posts either a CallStyle notification (API 31 and up) or a compat
 * notification with two actions. Afterwards it takes a timed wake lock, schedules an alarm that
 * relaunches MainActivity on API 23 and up, and completes the event. The static wake lock is
 * shared between acquire and release.
 */
package dalvaren.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    /**
     * A single wake lock for the whole process: acquire replaces it and release drops it.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Serves as the notification id and as the request code of the three call pending intents.
     * Because the id is fixed, each new push replaces the previous call notification.
     */
    static final int NOTIFICATION_ID = 303;


    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent osNotificationReceivedEvent) {
        Log.d("Response from", "Response from Onesignal");
        OSNotification notification = osNotificationReceivedEvent.getNotification();
        Intent openCallViewIntent = new Intent(context, MainActivity.class);
        openCallViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openCallViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openCallViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openCallViewIntent.setAction("openCallView");
        // This intent carries no extras, so a MainActivity created from it gets a null bundle and
        // sends nothing to the call plugin.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, openCallViewIntent, PendingIntent.FLAG_IMMUTABLE);
        JSONObject additionalsJson = notification.getAdditionalData();
        String incomingNumber = "";
        String destination = "";
        try {
            incomingNumber = additionalsJson.getString("title");
            destination = additionalsJson.getString("destination");
            // Example: the title "incoming call from 15551234567" gives "+15551234567". If "title"
            // is missing, both fields stay empty. If only "destination" is missing, the exception
            // skips this line and the raw title is kept.
            incomingNumber = incomingNumber.replace("incoming call from ", "+");
            Log.d("OneSignalExample", incomingNumber);
        }catch (JSONException e){
            e.printStackTrace();
        }

        Intent intentCallReject = new Intent(context, MainActivity.class);
        intentCallReject.setAction("hangUpCallButton");
        intentCallReject.putExtra("answered", "false");
        intentCallReject.putExtra("displayName", incomingNumber);
        // This uses the same component and request code as the answer intent. The distinct actions
        // keep the two pending intents apart; without them, FLAG_UPDATE_CURRENT would overwrite
        // one intent's "answered" extra with the other's.
        PendingIntent pendingIntentCallReject = PendingIntent.getActivity(context, NOTIFICATION_ID, intentCallReject, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        Intent intentAnswered = new Intent(context, MainActivity.class);
        intentAnswered.setAction("answerCallButton");
        intentAnswered.putExtra("answered", "true");
        intentAnswered.putExtra("displayName", incomingNumber);
        PendingIntent pendingIntentAnswered = PendingIntent.getActivity(context, NOTIFICATION_ID, intentAnswered, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        // An android.resource URI for the bundled ringtone, used as the channel's sound.
        Uri path = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.ringtone);

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This id must match the one given to the builders. Once a channel exists, Android
            // ignores later changes to its sound and importance made through
            // createNotificationChannel, so edits here reach existing installs only under a new
            // id.
            notificationChannel = new NotificationChannel("Incoming call", "Incoming Call", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(path, attributes);
            notificationChannel.setShowBadge(false);
        }

        // The query needs READ_CONTACTS and throws SecurityException without it, so without the
        // permission there is no cursor and the number is shown.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ? context.getContentResolver().query(contactUri, projection, null, null, null) : null;

        String contactName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read. With no match, contactName stays null and
                // the number is used instead.
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            cursor.close();
        }

        // CallStyle exists from API 31. Older releases get ordinary answer and hang-up actions in
        // the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = null;
            try {
                // A contact name, when one is found, goes on the Person, while the content title
                // still shows the number.
                String callerName = (contactName != null) ? contactName : incomingNumber;
                // CallStyle refuses a caller without a name, as when the push had no title.
                if (callerName.isEmpty()) {
                    callerName = "Unknown";
                }
                caller = new Person.Builder()
                        .setName(callerName)
                        .setImportant(true)
                        .build();
            } catch (NoClassDefFoundError e) {
                Log.e("NotificationService", "Failed to use android.app.Person: " + e.getMessage());
            }

            // The full-screen intent with high priority lets the call screen open over a locked
            // device, and setOngoing keeps the notification from being swiped away.
            Notification.Builder builder = new Notification.Builder(context,  "Incoming call")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setStyle(Notification.CallStyle.forIncomingCall(
                            caller,
                            pendingIntentCallReject,
                            pendingIntentAnswered
                    ))
                    .setContentTitle(incomingNumber)
                    .setContentText("Incoming call to " + destination)
                    .setContentIntent(fullScreenIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(fullScreenIntent, true)
                    .setAutoCancel(true)
                    .setUsesChronometer(false)
                    .setShowWhen(false)
                    .setOngoing(true);

            Notification incomingCallNotification = builder.build();

            builder.setChannelId("Incoming call");

            if (notificationChannel != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(NOTIFICATION_ID, incomingCallNotification);


        } else {
            // On API 26 to 30 the channel's importance and sound take the place of the priority
            // and default sound set here, which apply only below API 26.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Incoming call")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(incomingNumber)
                    .setContentText("Incoming call " +destination)
                    .setContentIntent(fullScreenIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(fullScreenIntent, true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setUsesChronometer(false)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setSilent(false)
                    .addAction(new NotificationCompat.Action.Builder(R.drawable.icon, HtmlCompat.fromHtml("<font color="+ContextCompat.getColor(context, R.color.colorSuccess)+">Answer</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), pendingIntentAnswered).build())
                    .addAction(new NotificationCompat.Action.Builder(R.drawable.icon, HtmlCompat.fromHtml("<font color="+ContextCompat.getColor(context, R.color.colorDanger)+">Hang up</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), pendingIntentCallReject).build());
            Notification incomingCallNotification = builder.build();
            builder.setChannelId("Incoming call");
            // Channels only exist from API 26 on
            if(notificationChannel != null){
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(NOTIFICATION_ID, incomingCallNotification);
        }

        // Keeps the CPU awake for up to five minutes after the push arrives.
        acquire(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setAlarm(context);
        }
        Log.i("OneSignalExample", "Received Notification Data 4: " + additionalsJson.toString());
        // Completing with null tells OneSignal not to display the push itself, so the notification
        // posted above is the only one shown.
        osNotificationReceivedEvent.complete(null);
    }

    /**
     * Any lock still held is released first, so this field holds at most one active lock.
     */
    public static void acquire(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TRAININGCOUNTDOWN");
        // 5*60*1000 = 300000 ms, so the system lets the lock go after five minutes if release is
        // not called first.
        wakeLock.acquire(5*60*1000);
    }

    /**
     * Does nothing when no lock is held, and clears the field in either case.
     */
    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time, which is what RTC_WAKEUP below expects.
        long triggerAtMillis = System.currentTimeMillis() + 10000;

        // Create the intent to wake up the application
        Intent wakeUpIntent = new Intent(context, MainActivity.class);
        // Uses a request code of its own, so it does not match the call intents that use
        // NOTIFICATION_ID. From API 19 on, set is inexact, so the launch may come later than ten
        // seconds.
        PendingIntent wakeUpPendingIntent = PendingIntent.getActivity(context, 12345, wakeUpIntent, PendingIntent.FLAG_IMMUTABLE);

        // Schedule the alarm ten seconds from now
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, wakeUpPendingIntent);
    }
}
