/* Stand-in for the Google Play services GCM network manager (not served by any registry): a started Service whose starts
 * are tasks. Each start runs onRunTask on a worker thread, with the start intent's action as the tag and its
 * extras; the service stops itself once no task is left running. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    private final Object lock = new Object();
    private int runningTasks;
    private int lastStartId;

    /** Runs one task (on a worker thread); returns GcmNetworkManager.RESULT_SUCCESS or RESULT_FAILURE. */
    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent != null ? intent.getAction() : null;
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        synchronized (lock) {
            runningTasks++;
            lastStartId = startId;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onRunTask(new TaskParams(tag, extras));
                } catch (RuntimeException e) {
                    // a failed task ends like any other
                } finally {
                    int stopId = -1;
                    synchronized (lock) {
                        runningTasks--;
                        if (runningTasks == 0) {
                            stopId = lastStartId;
                        }
                    }
                    if (stopId != -1) {
                        stopSelf(stopId);
                    }
                }
            }
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }
}
