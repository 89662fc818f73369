/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): a started Service
 * whose starts are jobs. Each start calls onStartJob with the start intent's extras; the job ends with
 * jobFinished, which re-arms the job when it is recurring or asks to be rescheduled, and stops the service
 * once no job is left running. */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {
    private final List<Params> running = new ArrayList<Params>();
    private int lastStartId;

    /** Called on the main thread for each start; the job runs until jobFinished is called for it. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called for jobs still running when the service is destroyed; true asks for the job to run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Params params = new Params(intent != null ? intent.getExtras() : null);
        synchronized (running) {
            running.add(params);
            lastStartId = startId;
        }
        try {
            onStartJob(params);
        } catch (RuntimeException e) {
            jobFinished(params, false);
        }
        return START_NOT_STICKY;
    }

    /** Ends the job; re-arms it when needsReschedule (after the retry back-off) or when it is recurring. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        int stopId;
        synchronized (running) {
            if (!running.remove(job)) {
                return;   // already finished
            }
            stopId = running.isEmpty() ? lastStartId : -1;
        }
        rearm((Params) job, needsReschedule);
        if (stopId != -1) {
            stopSelf(stopId);
        }
    }

    @Override
    public void onDestroy() {
        List<Params> left;
        synchronized (running) {
            left = new ArrayList<Params>(running);
            running.clear();
        }
        for (Params params : left) {
            try {
                if (onStopJob(params)) {
                    rearm(params, true);
                }
            } catch (RuntimeException e) {
                // the service is going anyway
            }
        }
        super.onDestroy();
    }

    private void rearm(Params params, boolean needsReschedule) {
        Bundle scheduled = params.scheduled;
        if (!scheduled.containsKey(FirebaseJobDispatcher.EXTRA_TAG)) {
            return;   // started directly, not by the dispatcher: nothing to re-arm
        }
        Bundle extras = new Bundle(scheduled);
        if (needsReschedule) {
            int attempt = scheduled.getInt(FirebaseJobDispatcher.EXTRA_ATTEMPT) + 1;
            int delay = Math.min(scheduled.getInt(FirebaseJobDispatcher.EXTRA_RETRY_INITIAL) * attempt,
                    scheduled.getInt(FirebaseJobDispatcher.EXTRA_RETRY_MAX));
            extras.putInt(FirebaseJobDispatcher.EXTRA_ATTEMPT, attempt);
            FirebaseJobDispatcher.arm(getApplicationContext(), getClass(), extras, delay, delay, true);
        } else if (scheduled.getBoolean(FirebaseJobDispatcher.EXTRA_RECURRING)) {
            extras.putInt(FirebaseJobDispatcher.EXTRA_ATTEMPT, 0);
            FirebaseJobDispatcher.arm(getApplicationContext(), getClass(), extras,
                    scheduled.getInt(FirebaseJobDispatcher.EXTRA_WINDOW_START),
                    scheduled.getInt(FirebaseJobDispatcher.EXTRA_WINDOW_END), true);
        }
    }

    // One job run: the start intent's extras, split into the job's own extras and the dispatcher's.
    private static final class Params implements JobParameters {
        final Bundle scheduled;
        private final Bundle extras;

        Params(Bundle intentExtras) {
            scheduled = intentExtras != null ? new Bundle(intentExtras) : new Bundle();
            extras = new Bundle(scheduled);
            for (String key : scheduled.keySet()) {
                if (key.startsWith("com.firebase.jobdispatcher.")) {
                    extras.remove(key);
                }
            }
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }
}
