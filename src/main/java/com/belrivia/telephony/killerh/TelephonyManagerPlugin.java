/*
 * Exposes three bridge methods that each start one call notification service in the foreground,
 * copying the call's displayName and type options into that service's intent. The plugin call
 * resolves as soon as the start is requested, so the page learns nothing about what the service
 * later posts.
 */
package com.belrivia.telephony.killerh;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Starts the call notification services from the page. The call's "displayName" and "type" are
 * handed on as the extras that the services read.
 */
@CapacitorPlugin
public class TelephonyManagerPlugin extends Plugin {

    @PluginMethod
    public void startOutgoingCallService(PluginCall call) {
        startService(call, OutgoingCallNotificationService.class);
    }

    @PluginMethod
    public void startOngoingCallService(PluginCall call) {
        startService(call, OngoingCallNotificationService.class);
    }

    @PluginMethod
    public void startForegroundService(PluginCall call) {
        startService(call, ForegroundService.class);
    }

    /**
     * The same path serves all three methods, so an option the page leaves out reaches any of the
     * services as an absent string extra.
     */
    private void startService(PluginCall call, Class<?> service) {
        Intent intent = new Intent(getContext(), service);
        intent.putExtra("displayName", call.getString("displayName"));
        intent.putExtra("type", call.getString("type"));
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }
}
