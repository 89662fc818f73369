package com.obvavio.cclib.ops;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.Utils;

/**
 * Job that syncs contacts on a dedicated background HandlerThread and can show progress toasts.
 */
public class SyncContactsJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // "showalerts" defaults to false, so toasts appear only when the scheduler sets it.
            final Boolean showAlerts = params.getExtras().getBoolean("showalerts", false);

            HandlerThread hndThProcess = new HandlerThread("hndSyncContacts",
                    Process.THREAD_PRIORITY_BACKGROUND);
            hndThProcess.start();
            Handler hnd_inst = new Handler(hndThProcess.getLooper());
            hnd_inst.post(new Runnable() {
                @Override
                public void run() {

                    if (showAlerts) {
                        IEventsHandlerProgressInd.getEventHandlerInstance()
                                .showToast("Starting Sync now");
                    }
                    boolean syncdone = Utils.syncContacts();    
                    if (showAlerts) {
                        if (syncdone) {
                            IEventsHandlerProgressInd.getEventHandlerInstance()
                                    .showToast("Sync successful");
                        } else {
                            IEventsHandlerProgressInd.getEventHandlerInstance()
                                    .showToast("Sync failed, please try again");
                        }
                    }

                    // The job is finished and the looper quit inside the runnable, so each job
                    // gets one thread that ends after its sync.
                    jobFinished(params, false);
                    hndThProcess.quitSafely();
                }

            });
            return true;


        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
