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
            // From Android O a start while the app is in the background throws; the check then
            // runs here on its own thread, as the service runs it.
            Intent simService = new Intent(context, SimStateChangedService.class);
            context.startService(simService);
        } catch (Exception ex) {
            ex.printStackTrace();
            new Thread() {
                public void run() {
                    SimStateChangedService.verifyDeviceStatus();
                }
            }.start();
        }
    }
}
