/*
 * Connects to the call server on the IntentService worker thread, one intent at a time, the same
 * way the job service does. A partial wake lock is taken only when the app context is set. It is
 * released in finally, so it is let go whether or not the connect throws. Connect errors are
 * printed and not rethrown.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class IPCallConnService extends IntentService {
    public IPCallConnService() {
        super("IPCallConnService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager.WakeLock wl=null;
        PowerManager pm=null;

        if (XMPPConnHelper.getXmppConnInstance().appContext!=null) {
            pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:IPCALL");
            wl.acquire();
        }

        try {
            MessagesHelper.getMessageInstance().connectToCallServer();
        } catch (Exception ex) {
                               ex.printStackTrace();
        }
        finally {
            try {
                if (wl!=null)
                    wl.release();
            }
            catch (Exception ex) { ex.printStackTrace();}
        }
    }
}
