package com.obvavio.cclib;

import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.obvavio.cclib.ops.Connection;

/**
 * Runs Connection.runConnection in an AsyncTask, keeping it off the main thread. The job
 * parameters are kept in a field for the task.
 */
public class MessageJobService extends JobService {
    private DoItTask doIt;
    private com.firebase.jobdispatcher.JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
        }
        catch (Exception e){

        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private class DoItTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPostExecute(Void aVoid) {
            // needsReschedule is false, so the job is not retried even when runConnection threw.
            jobFinished(params,false);
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Falls back to the base context when no application context is available.
                Connection.runConnection(getApplicationContext() != null ? getApplicationContext() : getBaseContext(),params.getExtras());
            }
            catch (Exception e){

            }

            return null;
        }
    }
}
