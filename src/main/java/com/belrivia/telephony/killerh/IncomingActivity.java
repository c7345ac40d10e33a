/*
 * Shows the Capacitor bridge activity over the lock screen, wakes the display, and records an
 * "incomingCall" flag in the private "IncomingData" preferences. onCreate sets the window
 * behaviour and writes the flag before the bridge's own setup runs.
 */
package com.belrivia.telephony.killerh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class IncomingActivity extends BridgeActivity {

    private static final String SHARED_PREFS_NAME = "IncomingData";
    SharedPreferences.Editor editor;

    public void initSharedPreferences(Context context) {
        editor = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showWhenLockedAndTurnScreenOn();

        initSharedPreferences(getApplicationContext());
        this.editor.putString("incomingCall", "true");
        // apply commits to memory at once and writes to disk in the background, so readers in this
        // process see "true" immediately.
        this.editor.apply();

        super.onCreate(savedInstanceState);
    }

    private void showWhenLockedAndTurnScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
