package com.obvavio.cclib.ops;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import com.obvavio.cclib.ConnChkRun;
import com.obvavio.cclib.NetworkUtil;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Job that holds a partial wake lock while a background thread reschedules and then runs a
 * connection check.
 */
public class JobRunConnection extends JobService {
    JobParameters mParams;

    @Override
    public boolean onStartJob(JobParameters params) {
        mParams = params;
        try {
            // This always overwrites the shared context, unlike the other services in this
            // package, which only fill it when empty.
            XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext() != null ? getApplicationContext() : getBaseContext();
            PowerManager pwMgr = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.
                    getSystemService(POWER_SERVICE);
            wl = pwMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "NuWay:JBRUNCONN");

            // The lock is released only in the worker's finally block, so the device stays awake
            // until the check ends or throws.
            if (!wl.isHeld())
                wl.acquire();

            Thread checkThread = new Thread() {
                        public void run() {
                            try {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                                // The next check is scheduled before this one runs, so a failure
                                // in the check does not break the chain.
                                Utils.scheduleConnectionChecks("JOBRunConn", 30);
                                // Above API 24 the check always runs. On older versions it is
                                // skipped when NetworkUtil reports no connection.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
                                    ConnChkRun.runConnectionCheck();
                                else if (NetworkUtil.TYPE_NOT_CONNECTED != NetworkUtil
                                        .getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext))
                                    ConnChkRun.runConnectionCheck();
                            } catch (IllegalArgumentException ex) {
                            } catch (SecurityException ex) {
                            } catch (Exception ex) {

                            } finally {
                                try {
                                    if (wl != null)
                                        wl.release();
                                } catch (Exception ex) {
                                }
                                jobFinished(mParams, false);
                            }
                        }
            };

                checkThread.start();
                return true;
        } catch (Exception ex) {
        }
        // Returning false tells JobScheduler the job is already done when the worker could not
        // be started.
        return false;
    }

    PowerManager.WakeLock wl = null;

    @Override
    public boolean onStopJob(JobParameters params) {
        jobFinished(mParams, false);
        return false;
    }
}
