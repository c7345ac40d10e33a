/*
 * Runs the app as a started foreground service. Each start command builds a notification on
 * channel "0" whose tap relaunches the app's launch activity, promotes the service under ID 11,
 * and asks to be restarted if killed. Binding is refused by returning null.
 */
package com.belrivia.telephony.killerh;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Tapping the notification opens the app. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        Intent intentActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0, intentActivity, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new Notification.Builder(this,"0")
                        .setContentTitle("Helo")
                        .setContentText("A kohomada")
                        .setSmallIcon(R.drawable.icon)
                        .setContentIntent(pendingIntent)
                        .setTicker("this is ticker")
                        .build();

        // ID 11 keeps this notification apart from the call services' ID 12. Channel "0" is
        // registered by those services, not here.
        startForeground(11, notification);

        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
