/*
 * Posts the notification for a call already in progress and keeps the service in the foreground
 * while it lasts. Each start command replaces the partial wake lock, reads the "displayName" extra
 * and, on API 26 and later, passes it to createNotification. That method builds the
 * launch-activity PendingIntents and then one of two notifications. On API 31 and later it is a
 * platform CallStyle notification whose caller Person comes from getPerson's contacts lookup. On
 * older releases it is a compat notification with hang-up and speaker buttons. Both paths promote
 * the service under ID 12, then hold the wake lock for at most ten minutes.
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

public class OngoingCallNotificationService extends Service {

    // Notification Channel For Outgoing Call
    String CHANNEL_ID = "0";

    // Notification ID For Outgoing Call
    int NOTIFICATION_ID = 12;

    // Notification Manger
    public NotificationManager notificationManager;

    // Notification Builders for outgoing
    public Notification.Builder builder;
    /**
     * builder is filled only on API 31 and later, and builderCompact only below. This class builds
     * a fresh one on each start and does not read them back.
     */
    public NotificationCompat.Builder builderCompact;

    // declare wake lock
    PowerManager.WakeLock wl;

    // Caller Name
    String contactName = null;

    /**
     * Every path returns START_STICKY, so once started, the service may be recreated by the system
     * after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // assign instance to notificationManger
        notificationManager = getSystemService(NotificationManager.class);

        // assign power manager
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new partial wake lock is made on every start, after the previous start's is released.
        // It keeps the CPU running with the screen off and is only acquired once a notification
        // has been posted.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dalvaren::DalvarenWakeLock");

        // If the class-keyed lookup above returned null, the string-named service is fetched
        // through the application context instead.
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }

        // A sticky restart hands in no intent, and so no call to show.
        if (intent == null) {
            return START_STICKY;
        }

        // A missing "displayName" key yields null, which then becomes the notification title.
        // Below API 26 nothing is posted and the service is never promoted.
        String extractDisplayName = intent.getExtras().getString("displayName");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotification(extractDisplayName);
        }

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
     * All three PendingIntents open the app's launch activity with request code 12 and differ only
     * by action. Because PendingIntent matching compares actions, each is a distinct
     * PendingIntent. Only hang-up is one-shot, so it can fire at most once.
     */
    private void createNotification(String displayName) {

        Log.d("OutgoingCall", "openCallView **** 888 OutgoingCallNotificationService " + displayName);

        Intent callViewIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        callViewIntent.setAction("openCallView");
        PendingIntent openCallViewPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, callViewIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent hangUpIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        hangUpIntent.setAction("hangUpCallButton");
        PendingIntent hangUpPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, hangUpIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        Intent speakerOnIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        speakerOnIntent.setAction("speakerOnButton");
        PendingIntent speakerOnPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, speakerOnIntent, PendingIntent.FLAG_IMMUTABLE);

        // On API 31 and later, CallStyle.forOngoingCall supplies the hang-up button itself, so no
        // actions are added and speaker is not offered. The compat branch adds both buttons by
        // hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // get Contact Name or No from displayName param
            Person caller = getPerson(displayName);

            // Channel "0" is shared with the outgoing-call service and ForegroundService, so all
            // three posts fall under whatever settings that one channel has.
            builder = new Notification.Builder(this, CHANNEL_ID);
            // The later setSmallIcon call wins, so ic_stat_ic_notification is shown.
            // setUsesChronometer with setWhen(now) shows a timer counting up from this start,
            // reading 0:00 when posted.
            builder.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(displayName)
                    .setContentText("On call")
                    .setStyle(Notification.CallStyle.forOngoingCall(caller, hangUpPendingIntent))
                    .setContentIntent(openCallViewPendingIntent)
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(openCallViewPendingIntent, true)
                    .setAutoCancel(false)
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis())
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

            // Associate Channel with Builder Object
            builder.setChannelId(CHANNEL_ID);

            // GRANTING NOTIFICATION MANAGER TO CREATE CHANNEL
            notificationManager.createNotificationChannel(channel);

            // RUN AS FOREGROUND SERVICE WITH THE BUILT NOTIFICATION
            startForeground(NOTIFICATION_ID, builder.build());

        } else {

            // createNotification is only called on API 26 and later. There, channel importance
            // (IMPORTANCE_LOW here) rather than setPriority decides how the notification
            // interrupts. Of the two setPriority calls, the later value 10 is the one kept.
            builderCompact = new NotificationCompat.Builder(this, CHANNEL_ID);
            // Each action label is wrapped in a font tag holding the resource colour as a decimal
            // int, so HtmlCompat renders Hang up and Turn Speaker on in those colours.
            builderCompact.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(displayName)
                    .setContentText("On call")
                    .setContentIntent(openCallViewPendingIntent)
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(openCallViewPendingIntent, true)
                    .setPriority(10)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setSilent(true)
                    .setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis())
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

            // When reached from onStartCommand, this check always passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating Channel
                NotificationChannel channel =
                        new NotificationChannel(
                                CHANNEL_ID,
                                "Outgoing Call",
                                NotificationManager.IMPORTANCE_LOW);

                // Channel: stop badge showing
                channel.setShowBadge(false);

                // Associate Channel with Builder Object
                builderCompact.setChannelId(CHANNEL_ID);

                // GRANTING NOTIFICATION MANAGER TO CREATE CHANNEL
                notificationManager.createNotificationChannel(channel);

            }

            // RUN AS FOREGROUND SERVICE WITH THE BUILT NOTIFICATION
            startForeground(NOTIFICATION_ID, builderCompact.build());

        }

        // The timeout 10 × 60 × 1000 = 600000 ms limits the hold to ten minutes, even if neither a
        // new start nor onDestroy releases it.
        wl.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    /**
     * Looks displayName up as a phone number through PhoneLookup and names the Person after the
     * first match. It falls back to displayName when permission is missing, the query gives no
     * cursor, or no row matches. The result is also left in the contactName field.
     * NoClassDefFoundError is caught, so on a platform without android.app.Person the error is
     * logged and null is returned.
     */
    private android.app.Person getPerson(String displayName) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(displayName));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        // A lookup starts afresh, so a number that no contact has is not given an earlier name.
        contactName = null;
        // Without READ_CONTACTS the query would throw SecurityException; the given name is used.
        Cursor contactCursor = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ? getContentResolver().query(uri, projection, null, null, null) : null;

        if(contactCursor != null) {
            if(contactCursor.moveToFirst()) {
                // DISPLAY_NAME is in the projection, so its column index is found. When several
                // contacts share the number, only the first row's name is used.
                contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            contactCursor.close();
        }

        // fall back to the given name when no contact matches
        if(null == contactName) {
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
