/*
 * Job that starts the message service on an AsyncTask and reports back when it is done. onStartJob
 * keeps params for the task and returns true, so the job stays active until onPostExecute calls
 * jobFinished without rescheduling; if the task cannot start, it returns false.
 */
package com.obvavio.cclib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

public class BootupJobService extends JobService {
    private JobParameters params;
    private DoItTask doIt;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
            return true;
        } catch(Exception e) {}
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    private class DoItTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            jobFinished(params, false);
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // appContext is set before the service starts, as other code reads it through the
                // helper.
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
                Utils.runMessageService(1, -1, 10);
            } catch(Exception e) {}
            return null;
        }
    }
}
