/*
 * Starts the connection service on every broadcast it receives, whatever the intent's action, and
 * leaves the connect work to that service.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IPCallConnReceiver extends BroadcastReceiver {
    public static final String IPCONNCHK_INTENT = "android.cclib.sip.CONNCHK";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, IPCallConnService.class));
    }
}
