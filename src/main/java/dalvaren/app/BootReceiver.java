/*
 * On each broadcast it receives, it queues a one-time BootWorker job through WorkManager and
 * starts BackgroundWakeUpService as a foreground service.
 */
package dalvaren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * After boot, opens the app through BootWorker and starts the keep-alive service.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootReceiver", "BootReceiver boot completed");
        // WorkManager runs the job outside onReceive, so the activity it opens appears only later,
        // which is why the boot test waits for it.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(BootWorker.class));
        ContextCompat.startForegroundService(context, new Intent(context, BackgroundWakeUpService.class));
    }
}
