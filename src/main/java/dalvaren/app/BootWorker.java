/*
 * A WorkManager task that starts the app's own launcher activity in a new task, which is required
 * when starting from the application context. If the package has no launch intent, it does nothing
 * and still reports success.
 */
package dalvaren.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BootWorker extends Worker {

    public BootWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        PackageManager manager = getApplicationContext().getPackageManager();
        Intent i = manager.getLaunchIntentForPackage("dalvaren.app");
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        }
        return Result.success();
    }
}
