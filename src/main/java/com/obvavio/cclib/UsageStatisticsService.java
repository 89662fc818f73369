/*
 * Keeps the device awake while usage statistics are updated. Each delivered intent takes a partial
 * wake lock and starts a background-priority thread that runs Utils.updateUsageStatistics, so the
 * work can go on after onHandleIntent returns. The thread releases the lock in its finally block,
 * and the outer catch releases it only if setup fails before the thread starts. The shared XMPP
 * helper's appContext is filled from this service when it is still null, because the power manager
 * is read from it.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class UsageStatisticsService extends IntentService
{
    private PowerManager.WakeLock wl = null;

    public UsageStatisticsService()
    {
        super("UsageStatsAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            wl = null;
            if(XMPPConnHelper.getXmppConnInstance().appContext == null) //app context may not be set yet
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();

            PowerManager pm = (PowerManager)XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
            // The lock is kept in a final local so the thread releases exactly the lock it
            // acquired, even if a later intent resets and replaces the wl field.
            final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NU:USGSTATCHK");
            wl = lock;
            wl.acquire();

            Thread thread = new Thread(){
                @Override
                public void run(){

                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        Utils.updateUsageStatistics();
                    } catch (Exception e) {

                    } finally {
                        try
                        {
                            lock.release();
                        } catch(Exception e1) {
                            //Do nothing
                        }
                    }
                }
            };

            thread.start();
        } catch (Exception e) {
            try
            {
                if (wl != null)
                    wl.release();
            } catch(Exception e1) {
                //Do nothing
            }
        }
    }
}
