/*
 * Reacts to a broadcast by starting NetworkChangeService, on devices below Android 6.0 only. A
 * shared flag in XMPPConnHelper blocks any new start while it is set.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            try
            {
                // The flag is set before the service starts; if the start throws, the catch clears
                // the flag so later broadcasts are not blocked.
                if (!XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess)
                {
                    XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = true;
                    Intent myService = new Intent(context, NetworkChangeService.class);
                    context.startService(myService);
                }
            }
            catch(Exception ex)
            {
                XMPPConnHelper.getXmppConnInstance().isNetworkChangeUnderProcess = false;
            }
        }
    }
}
