/*
 * A Firebase messaging service that brings MainActivity to the front each time a message reaches
 * onMessageReceived, without reading the message content.
 */
package dalvaren.app;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class IncomingCallService extends FirebaseMessagingService {

    String TAG = "Incoming Call Service";
    String channelId = "0";
    Bridge bridge;
    public NotificationCompat.Builder builder;
    final int NOTIFICATION_ID = 0;

    public IncomingCallService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG,"Message Received");
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP together
        // with SINGLE_TOP reuses a MainActivity at the top of its task and delivers the intent to
        // its onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.getApplicationContext().startActivity(intent);
    }
}
