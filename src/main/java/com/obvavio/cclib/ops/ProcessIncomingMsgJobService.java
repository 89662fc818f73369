package com.obvavio.cclib.ops;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.PersistableBundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.EventsHandler;
import com.obvavio.cclib.XMPPConnHelper;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Job that parses a JSON message from its extras and hands it to EventsHandler from an AsyncTask
 * thread.
 */
public class ProcessIncomingMsgJobService  extends JobService {
    public static final String INCOMING_MSG = "msg";
    private JobParameters params;
    private DoItTask doIt;
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            this.params = params;
            doIt = new DoItTask();
            doIt.execute();
            return true;
        } catch (Exception ex)  {
        }
        return false;
    }

    private class DoItTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            // The job is reported finished only after the message has been handled.
            jobFinished(params, false);

            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            runTheProcess();
            return null;
        }
    }

    private void runTheProcess() {
        try {
            // The shared context is set only when no other component has set it.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }

            PersistableBundle bundle = params.getExtras();
            String msgJson = bundle.getString(INCOMING_MSG);

            // A job without the "msg" extra does nothing.
            if (msgJson == null) return;
            Map<String, String> incMsg = null;
            Type recMapType = new TypeToken<Map<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            // Values must be JSON primitives. Nested objects or arrays throw, and the catch below
            // drops the message.
            incMsg = gson.fromJson(msgJson, recMapType);
            EventsHandler.getEventHandlerInstance().receivedIncomingMessage(null, incMsg);
        } catch (Exception ex)  {

        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
