package com.obvavio.cclib.ops;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for android.intent.action.SIM_STATE_CHANGED; starts SimStateChangedService, which
 * rechecks the device status with the server.
 */
public class SimStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // From Android O a start while the app is in the background throws and is dropped.
            Intent simService = new Intent(context, SimStateChangedService.class);
            context.startService(simService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
