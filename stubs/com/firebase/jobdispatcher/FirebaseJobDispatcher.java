/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): schedules a job as an
 * AlarmManager alarm that starts the job's service (the app's job services are plain Services here, not platform
 * JobServices, so JobScheduler cannot run them). The job's tag and timing ride in the service intent, so that the
 * service can re-arm the alarm after a run (recurring jobs, or jobs that ask to be rescheduled). */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class FirebaseJobDispatcher {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_RECURRING = "com.firebase.jobdispatcher.RECURRING";
    static final String EXTRA_WINDOW_START = "com.firebase.jobdispatcher.WINDOW_START";
    static final String EXTRA_WINDOW_END = "com.firebase.jobdispatcher.WINDOW_END";
    static final String EXTRA_RETRY_INITIAL = "com.firebase.jobdispatcher.RETRY_INITIAL";
    static final String EXTRA_RETRY_MAX = "com.firebase.jobdispatcher.RETRY_MAX";
    static final String EXTRA_ATTEMPT = "com.firebase.jobdispatcher.ATTEMPT";
    private static final String ACTION_PREFIX = "com.firebase.jobdispatcher.JOB:";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job, or throws when it cannot be scheduled. */
    public void mustSchedule(Job job) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TAG, job.tag);
        extras.putBoolean(EXTRA_RECURRING, job.recurring);
        extras.putInt(EXTRA_WINDOW_START, job.trigger.windowStart);
        extras.putInt(EXTRA_WINDOW_END, job.trigger.windowEnd);
        extras.putInt(EXTRA_RETRY_INITIAL, job.retryStrategy.initialBackoffSecs);
        extras.putInt(EXTRA_RETRY_MAX, job.retryStrategy.maximumBackoffSecs);
        extras.putInt(EXTRA_ATTEMPT, 0);
        if (!arm(context, job.service, extras, job.trigger.windowStart, job.trigger.windowEnd, job.replaceCurrent)) {
            throw new IllegalStateException("could not schedule job " + job.tag);
        }
    }

    /**
     * Sets an alarm that starts the service with these extras between startSecs and endSecs from now. One
     * alarm per tag: with replaceCurrent an earlier one is replaced, without it an earlier one still pending
     * is kept. Returns false when no alarm could be set.
     */
    static boolean arm(Context context, Class<?> service, Bundle extras, int startSecs, int endSecs,
                       boolean replaceCurrent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return false;
        }
        Intent intent = new Intent(context, service);
        intent.setAction(ACTION_PREFIX + extras.getString(EXTRA_TAG));
        intent.putExtras(extras);
        // One-shot: the PendingIntent is gone once the alarm has fired, so "still pending" can be asked.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        if (!replaceCurrent
                && PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_NO_CREATE) != null) {
            return true;
        }
        PendingIntent pi = PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
        long at = SystemClock.elapsedRealtime() + startSecs * 1000L;
        if (Build.VERSION.SDK_INT >= 19 && endSecs > startSecs) {
            am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, (endSecs - startSecs) * 1000L, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        }
        return true;
    }
}
