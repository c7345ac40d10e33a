/*
 * A full-screen incoming-call screen that can appear over the lock screen and turn the display on.
 * While it is open, the IncomingData preference incomingCall holds true. The answer and reject
 * handlers clear that whole preference file and open MainActivity with answered set to true or
 * false.
 */
package dalvaren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class IncomingActivity extends BridgeActivity {

    private static final String SHARED_PREFS_NAME = "IncomingData";
    /**
     * Created in onCreate and reused by both handlers, so the handlers depend on onCreate having
     * run.
     */
    SharedPreferences.Editor editor;

    public void initSharedPreferences(Context context) {
        editor = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        showWhenLockedAndTurnScreenOn();

        initSharedPreferences(getApplicationContext());
        editor.putString("incomingCall", "true");
        editor.apply();

        // Capacitor plugins must be registered before super.onCreate, because that call builds the
        // bridge.
        registerPlugin(IncomingCallPlugin.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
    }

    private void showWhenLockedAndTurnScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    public void gotoMain(View view){
        editor.clear();
        editor.apply();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("answered", "true");
        startActivity(intent);
    }

    public void rejectCall(View view){
        editor.clear();
        editor.apply();
        Intent intent = new Intent(this, MainActivity.class);
        // Rejecting also sends an empty incomingNumber, while answering sends none.
        intent.putExtra("incomingNumber", "");
        intent.putExtra("answered", "false");
        startActivity(intent);
    }
}
