/*
 * Runs call-state handling off the main thread for the job scheduled by SipCallActionReceiver.
 * onStartJob stores the job parameters and starts DoItTask. Its background step runs runTheProcess
 * under a partial wake lock, and onPostExecute then reports the job finished without rescheduling.
 */
package com.obvavio.cclib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class SipCallActionJobService extends JobService {
    private JobParameters params;
    private DoItTask doIt;
    private PowerManager.WakeLock wl = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
            // True tells JobScheduler the work continues asynchronously, so the job stays active
            // until jobFinished is called in onPostExecute.
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    private void runTheProcess() {
        String incomingNo, state;
        try {
            // Sets the shared context only when none is set, since the wake lock and the call
            // handling below read it.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }
            PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:CALLACTIONJB");
            wl.acquire();
            PersistableBundle bundle = params.getExtras();
            state = bundle.getString(TelephonyManager.EXTRA_STATE);
            // The number is optional and defaults to null when the receiver did not include it.
            incomingNo = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER, null);
            Utils.ProcessCallAction(incomingNo, state);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The release sits in finally, so the wake lock is dropped even when the call handling
            // throws.
            try {
                if (wl != null) {
                    wl.release();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to retry the job if it is stopped early.
        return false;
    }

    private class DoItTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            runTheProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // needsReschedule is false: the job counts as done once runTheProcess returns, because
            // that method catches its own exceptions.
            jobFinished(SipCallActionJobService.this.params, false);
            super.onPostExecute(aVoid);
        }
    }
}
