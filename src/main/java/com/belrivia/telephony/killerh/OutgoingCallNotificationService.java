/*
 * Shows and updates the notification for a call the user places, driven by the "type" extra of
 * each start command. An "outgoing" start builds a new "Dialing" notification in
 * createNotification and keeps its builder in a field. A later "ongoing" start in the same
 * instance reuses that builder in updateNotification, switching to "On call" with a timer from
 * that moment, so the two starts must come in that order. Both post under ID 12 and then hold a
 * partial wake lock for up to ten minutes. getPerson resolves the dialed number to a contact name
 * for the API 31 CallStyle.
 */
package com.belrivia.telephony.killerh;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

public class OutgoingCallNotificationService extends Service {

    // Notification Channel For Outgoing Call
    String CHANNEL_ID = "0";

    // Notification ID For Outgoing Call
    int NOTIFICATION_ID = 12;

    // Notification Manger
    public NotificationManager notificationManager;

    // Notification Builders for outgoing
    public Notification.Builder builder;
    /**
     * The builder matching the running release must already be set before an "ongoing" start,
     * because updateNotification changes it without rebuilding.
     */
    public NotificationCompat.Builder builderCompact;

    // declare wake lock
    PowerManager.WakeLock wl;

    // Caller Name
    String contactName = null;

    /**
     * A null intent or missing extras leaves both values null, so no branch matches. A sticky
     * restart then only replaces the wake lock object and returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialize notification manager and power manager
        notificationManager = getSystemService(NotificationManager.class);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running. It is acquired only after a notification is
        // posted, and the previous start's is released first.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        // Because the lock is replaced on every start, an "ongoing" start drops the hold taken
        // while dialing, and updateNotification acquires a fresh one.
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dalvaren::DalvarenWakeLock");

        // Check if notification manager is null and assign if necessary
        if (notificationManager == null) {
            // If the class-keyed lookup above returned null, the string-named service is fetched
            // through the application context instead.
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }

        // Initialize variables to hold extra data
        String extractType = null;
        String extractDisplayName = null;

        // Extract data from the intent if it's not null
        if (intent != null && intent.getExtras() != null) {
            // displayName is read for both types. On "ongoing" it reaches only the log line, since
            // the title set while dialing is kept.
            extractDisplayName = intent.getExtras().getString("displayName");
            extractType = intent.getExtras().getString("type");
        }

        // Handle notification creation based on type and Android SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Check type and create notification based on the type
            if ("outgoing".equals(extractType)) {
                Log.d("OutgoingCall", "OutgoingCallNotificationService *** " + extractType + " *** " + extractDisplayName);
                // "outgoing" posts the dialing notification and "ongoing" turns it to "On call".
                // Any other type, or none, does nothing.
                createNotification(extractDisplayName);
            } else if ("ongoing".equals(extractType)) {
                Log.d("OutgoingCall", "OutgoingCallNotificationService *** " + extractType);
                updateNotification(extractDisplayName);
            }
        }

        // Restart the service if it gets terminated
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }

    /**
     * Reposts the stored builder under the same ID 12, so the dialing notification is replaced in
     * place. Title, style, colour and actions stay as createNotification set them. setWhen(now)
     * with the chronometer makes the timer start at 0:00 from this call.
     */
    private void updateNotification(String displayName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This getPerson call runs a fresh contacts query only to build the log message, and
            // it also resets the contactName field.
            Log.d("incoming_caller","OutgoingCallNotificationService *************"+getPerson(displayName));

            Intent hangUpIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            hangUpIntent.setAction("hangUpCallButton");
            PendingIntent hangUpPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, hangUpIntent, PendingIntent.FLAG_IMMUTABLE);

            builder
                    .setContentText("On call")
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis());

            // startForeground with an ID already in use updates that notification rather than
            // posting a second one.
            startForeground(NOTIFICATION_ID, builder.build());

        } else {

            builderCompact
                    .setContentText("On call")
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis());

            startForeground(NOTIFICATION_ID, builderCompact.build());

        }

        // Takes the new lock for 10 × 60 × 1000 = 600000 ms, so the ten minutes count from this
        // update, not from dialing.
        wl.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    /**
     * Builds the same three launch-activity PendingIntents as the ongoing-call service, but posts
     * "Dialing" in colorPrimary with no chronometer; the timer appears only once
     * updateNotification runs. Each PendingIntent uses request code 12 and differs by action, so
     * none replaces another. Only hang-up is one-shot.
     */
    private void createNotification(String displayName) {

        Log.d("OutgoingCall", "openCallView **** 888 OutgoingCallNotificationService" + displayName);

        Intent callViewIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        callViewIntent.setAction("openCallView");
        PendingIntent openCallViewPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, callViewIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent hangUpIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        hangUpIntent.setAction("hangUpCallButton");
        PendingIntent hangUpPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, hangUpIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        Intent speakerOnIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        speakerOnIntent.setAction("speakerOnButton");
        PendingIntent speakerOnPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, speakerOnIntent, PendingIntent.FLAG_IMMUTABLE);

        // From API 31, the platform CallStyle supplies the hang-up button from
        // hangUpPendingIntent, so no actions are added and speaker is not offered. Older releases
        // get both buttons as compat actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // get Contact Name or No from displayName param
            android.app.Person caller = getPerson(displayName);

            // The later setSmallIcon call wins. setShowWhen(false) and setUsesChronometer(false)
            // show no time at all while dialing.
            builder = new Notification.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(displayName)
                    .setContentText("Dialing")
                    .setStyle(Notification.CallStyle.forOngoingCall(caller, hangUpPendingIntent))
                    .setContentIntent(openCallViewPendingIntent)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(openCallViewPendingIntent, true)
                    .setAutoCancel(false)
                    .setUsesChronometer(false)
                    .setShowWhen(false)
                    .setOngoing(true);

            // Creating Channel
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Outgoing Call",
                            NotificationManager.IMPORTANCE_LOW);

            // Channel: stop badge showing
            channel.setShowBadge(false);

            // Channel: led Lights
            channel.enableLights(true);
            // Lights and their colour take effect only when channel "0" is first created. If the
            // ongoing-call service, which sets no lights, registered it first, these settings are
            // ignored.
            channel.setLightColor(ContextCompat.getColor(this, R.color.colorSuccess));

            // Associate Channel with Builder Object
            builder.setChannelId(CHANNEL_ID);

            // GRANTING NOTIFICATION MANAGER TO CREATE CHANNEL
            notificationManager.createNotificationChannel(channel);

            // RUN AS FOREGROUND SERVICE WITH THE BUILT NOTIFICATION
            startForeground(NOTIFICATION_ID, builder.build());

        } else {

            // createNotification is only reached on API 26 and later, so channel importance
            // (IMPORTANCE_LOW) rather than setPriority decides how the notification interrupts. Of
            // the two setPriority calls, the later value 10 is kept. setSilent(true) suppresses
            // sound and vibration.
            builderCompact = new NotificationCompat.Builder(this, CHANNEL_ID);
            // Each action label is wrapped in a font tag holding the resource colour as a decimal
            // int, so HtmlCompat renders the label in that colour.
            builderCompact.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(displayName)
                    .setContentText("Dialing")
                    .setContentIntent(openCallViewPendingIntent)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(openCallViewPendingIntent, true)
                    .setPriority(10)
                    .setAutoCancel(false)
                    .setUsesChronometer(false)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setSilent(true)
                    .addAction(new NotificationCompat.Action.Builder(
                            R.drawable.icon,
                            HtmlCompat.fromHtml(
                                    "<font color="
                                            + ContextCompat.getColor(this, R.color.colorDanger)
                                            + ">" + "Hang up" + "</font>",
                                    HtmlCompat.FROM_HTML_MODE_LEGACY
                            ),
                            hangUpPendingIntent
                    ).build())
                    .addAction(new NotificationCompat.Action.Builder(
                            R.drawable.icon,
                            HtmlCompat.fromHtml(
                                    "<font color="
                                            + ContextCompat.getColor(this, R.color.colorSuccess)
                                            + ">" + "Turn Speaker on" + "</font>",
                                    HtmlCompat.FROM_HTML_MODE_LEGACY
                            ),
                            speakerOnPendingIntent
                    ).build());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating Channel
                NotificationChannel channel =
                        new NotificationChannel(
                                CHANNEL_ID,
                                "Outgoing Call",
                                NotificationManager.IMPORTANCE_LOW);

                // Channel: stop badge showing
                channel.setShowBadge(false);
                // Channel: led Lights
                channel.setLightColor(ContextCompat.getColor(this, R.color.colorSuccess));

                // Associate Channel with Builder Object
                builderCompact.setChannelId(CHANNEL_ID);

                // GRANTING NOTIFICATION MANAGER TO CREATE CHANNEL
                notificationManager.createNotificationChannel(channel);

            }

            // RUN AS FOREGROUND SERVICE WITH THE BUILT NOTIFICATION
            startForeground(NOTIFICATION_ID, builderCompact.build());

        }

        // The 600000 ms timeout (10 × 60 × 1000) releases the CPU hold after ten minutes if no
        // later start or onDestroy does so first.
        wl.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    /**
     * Mirrors getPerson in the ongoing-call service. The dialed displayName is looked up as a
     * phone number and the first match's name is used. displayName itself is the fallback when
     * permission, cursor or row is missing. The name is also stored in contactName, and on a
     * platform without android.app.Person the error is logged and null is returned.
     */
    private android.app.Person getPerson(String displayName) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(displayName));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        // A lookup starts afresh, so a number that no contact has is not given an earlier name.
        contactName = null;
        // Without READ_CONTACTS the query would throw SecurityException; the given name is used.
        Cursor contactCursor = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ? getContentResolver().query(uri, projection, null, null, null) : null;

        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                // DISPLAY_NAME is in the projection, so getColumnIndex finds it. With several
                // contacts on one number, only the first row counts.
                contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            contactCursor.close();
        }

        // fall back to the given name when no contact matches
        if (null == contactName) {
            contactName = displayName;
        }

        Log.d("OutgoingCallNotify", "getPerson: " + contactName);

        try {

            return
                    new android.app.Person.Builder()
                            .setName(contactName)
                            .setImportant(true)
                            .build();

        } catch (NoClassDefFoundError e) {
            Log.e("OutgoingCallNotify", "Failed to use android.app.Person: " + e.getMessage());
            return null;
        }

    }

}
