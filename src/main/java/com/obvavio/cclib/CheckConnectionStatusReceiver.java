/*
 * On any broadcast it receives, starts MessageService with the integer extra "mode" set to 2, and
 * logs any failure to start it.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckConnectionStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            Intent myIntent = new Intent(context, MessageService.class);

            myIntent.putExtra("mode", 2);

            context.startService(myIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
