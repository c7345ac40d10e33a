/*
 * Runs a started, unbound foreground service that keeps a silent, ongoing notification on screen,
 * and tapping that notification opens MainActivity. The system always calls onCreate before
 * onStartCommand, so the notification channel made on Android O and later exists before the
 * notification is posted on it and the service is moved to the foreground. The Timer made in
 * onCreate is cancelled in onDestroy.
 */
package dalvaren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;

public class BackgroundWakeUpService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private Timer timer;
    private static final String CHANNEL_ID = "VoIPServiceChannel";
    private static final String TAG = "BackgroundWakeUpService";


    @Override
    public void onCreate() {
        Log.d(TAG, "BackgroundWakeUpService app");
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "My VoIP Service", NotificationManager.IMPORTANCE_LOW);
            // The importance is lowered to none before the channel is registered, so the channel
            // is created at that level.
            chan.setImportance(NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

        timer = new Timer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT updates the extras of a matching existing PendingIntent instead of
        // keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Acmetel App")
            .setContentText("Running in the background")
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setContentIntent(pendingIntent)
            .setSilent(true)
            .setOngoing(true)
            .build();

        startForeground(NOTIFICATION_ID, notification);

        // Asks the system to recreate the service after killing it. The system then calls
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
