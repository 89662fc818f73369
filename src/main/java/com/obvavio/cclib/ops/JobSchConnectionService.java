package com.obvavio.cclib.ops;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;

import com.obvavio.cclib.MessageService;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Job that starts MessageService in mode 2 from an AsyncTask instead of the main thread.
 */
public class JobSchConnectionService extends JobService {
    JobParameters params;
    DoItTask doIt;
    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        try {
            doIt = new DoItTask();
            doIt.execute();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (doIt != null) {
            doIt.cancel(true);
        }

        return false;
    }


    private class DoItTask extends AsyncTask<Void,Void,Void> {
        private volatile boolean failed = false;

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the main thread after doInBackground. It is not reached when onStopJob
            // has cancelled the task.
            jobFinished(params, failed);
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The context is filled only when empty, preferring the application context over
                // the base context.
                if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                    XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext() != null ? getApplicationContext() : getBaseContext();
                }

                Intent sendService = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                        MessageService.class);
                sendService.putExtra("mode", Connection.INVOKE_MODE_CONNCHK);
                XMPPConnHelper.getXmppConnInstance().appContext.startService(sendService);
            } catch (Exception ex) {
                failed = true;
            }
            return null;
        }
    }
}
