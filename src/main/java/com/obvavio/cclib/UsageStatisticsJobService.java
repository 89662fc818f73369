/*
 * Runs the usage-statistics update as a scheduled job. onStartJob starts an AsyncTask and returns
 * true, which tells the scheduler the work continues after the method returns. On the background
 * thread, runTheProcess fills in the shared application context if missing, holds a partial wake
 * lock around Utils.updateUsageStatistics and releases it in finally. onPostExecute then calls
 * jobFinished without asking for a reschedule.
 */
package com.obvavio.cclib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

public class UsageStatisticsJobService extends JobService {

    public static final int FREQUENCY  = 24 * 60 * 60;

    private DoItTask       doIt;
    private PowerManager.WakeLock wl = null;

    private JobParameters  params;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
            return true;
        } catch (Exception ex) {
        }
        // Reached only if creating or starting the task throws; false tells the scheduler no work
        // is pending.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means the job is not rescheduled if the system stops it early.
        return false;
    }

    private void runTheProcess() {
        try {
            if (XMPPConnHelper.getXmppConnInstance().appContext==null)
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":NUUSG");
            wl.acquire();
            Utils.updateUsageStatistics();
        } catch (Exception ex) {
        } finally {
            // The lock is released even when the update throws; release errors are ignored.
            try {
                if (wl!=null)
                    wl.release();
            } catch (Exception ex) {
            }
        }
    }

    private class DoItTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            runTheProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            jobFinished(params, false);
            super.onPostExecute(result);
        }
    }
}
