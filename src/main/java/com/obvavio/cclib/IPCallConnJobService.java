/*
 * Connects to the call server as a scheduled job. onStartJob stores the job parameters and starts
 * a background task. It returns true, so the job stays active until the task's onPostExecute calls
 * jobFinished without asking for a reschedule. A partial wake lock is held around the connect when
 * an app context is available.
 */
package com.obvavio.cclib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

public class IPCallConnJobService extends JobService {
    private JobParameters params;
    private DoItTask doIt;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
        } catch (Exception ex) {  }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled if the system stops it early.
        return false;
    }

    private class DoItTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            PowerManager.WakeLock wl=null;
            PowerManager pm=null;

            // Without an app context no wake lock is taken, but the connect still runs.
            if (XMPPConnHelper.getXmppConnInstance().appContext!=null) {
                pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NuWay:IP");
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
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            jobFinished(params, false);

            super.onPostExecute(aVoid);
        }
    }
}
