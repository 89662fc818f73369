/*
 * A scheduled job that withdraws the device's online-notification request for one user. onStartJob
 * saves the job parameters and starts an AsyncTask. The task holds a partial wake lock while it
 * reads the "username" extra, cancels the request and, on success, removes the user from the
 * message helper's request list. The task's onPostExecute then reports the job finished.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class CancelUserOnlineReqJobService extends JobService {

    /**
     * Kept so the background task can read the extras and pass them back to jobFinished.
     */
    private JobParameters params;
    private DoItTask doIt;

    /**
     * Set inside doInBackground and released in its finally block.
     */
    private PowerManager.WakeLock wl = null;

    @Override
    public boolean onStartJob(JobParameters params) {

        try {

            this.params = params;

            doIt = new DoItTask();
            doIt.execute();

        } catch (Exception ex) {
            return false;
        }

        // Returning true keeps the job open until onPostExecute calls jobFinished.
        return true; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // Returning false asks the dispatcher not to reschedule a job that is stopped early.
        return false;
    }

    private class DoItTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {

            // false means the job is never rescheduled, even when the cancel call failed.
            jobFinished(params, false);

            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Gives the connection helper an application context when none is set, because the
                // wake lock is obtained through that context.
                if (XMPPConnHelper.getXmppConnInstance().appContext == null)
                    XMPPConnHelper.getXmppConnInstance().appContext = CancelUserOnlineReqJobService.this.getApplicationContext();

                PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:CnclReq");
                // The partial wake lock keeps the CPU running while the request is cancelled, even
                // with the screen off.
                wl.acquire();

                Bundle bundle = CancelUserOnlineReqJobService.this.params.getExtras();

                if (bundle != null) {

                    String userName = bundle.getString("username");

                    Boolean success = Utils.cancelOnlineNotifRequest(userName);

                    // The user leaves the local request list only when the cancel succeeded.
                    if (success)
                        MessagesHelper.getMessageInstance().removeUserOnlineNotifReqFromList(userName);
                }

            } catch (Exception ex) {
            } finally {
                // This nested try also absorbs the case where wl was never assigned because an
                // earlier step threw.
                try {
                    wl.release();
                } catch (Exception ex) {
                }
            }

            return null;
        }
    }
}
