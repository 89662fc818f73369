/*
 * Handles a phone-state intent on the IntentService worker thread. It makes sure the shared
 * connection helper holds an application context, then takes a partial wake lock. With the lock
 * held, it passes the call state and incoming number from the intent extras to
 * Utils.ProcessCallAction. The lock is released in finally, and any exception is caught and
 * dropped.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class SipCallActionService extends IntentService
{
    private PowerManager.WakeLock wl = null;

    public SipCallActionService() {
        super("SipCallActionService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        try
        {
            // The wake-lock lookup below reads the context from the helper, so this service fills
            // it in when nothing else has set it yet.
            if(XMPPConnHelper.getXmppConnInstance().appContext == null)
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();

            PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:CALL");
            wl.acquire();

            Bundle bundle = workIntent.getExtras();
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            // The number is null when the extra is absent, and ProcessCallAction receives it as it
            // is.
            String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER, null);

            Utils.ProcessCallAction(number, state);
        }
        catch(Exception e)
        {; }
        finally {
            try
            {
                if(wl != null)
                    wl.release();
            }
            catch (Exception e)
            {; }
        }
    }
}
