/*
 * Turns a reminder broadcast into a request to show it. When the broadcast's extras carry reminder
 * text, the text and request code are passed on, tagged to play the alarm now. Below Android 8
 * they go to ReminderAlarmService through startService; otherwise they go to
 * ReminderAlarmJobService as a persisted one-shot job. A broadcast with no extras or no text does
 * nothing, and the extra keys declared here are the ones ReminderAlarmService reads back.
 */
package com.obvavio.cclib;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

public class ReminderAlarmReceiver  extends BroadcastReceiver {

    /**
     * The text and request code keys are read again by ReminderAlarmService, so renaming one
     * breaks the hand-off between the two.
     */
    public static final String REMINDER_TEXT = "TEXT";
    public static final String REMINDER_REQ_CODE_TAG = "REQCODE";
    public static final String REMINDER_PLAY_ALARM_TAG = "PLAY";
    /**
     * This is the flag value placed under the play tag on each hand-off, both here and in
     * ReminderAlarmService.
     */
    public static final int REMINDER_PLAY_ALARM_NOW = 1;

    public static final String REMINDER_SEPARATOR = "###";

    @Override
    public void onReceive (Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null) {

            String reminder = extras.getString(REMINDER_TEXT);
            if (reminder != null) {

                // getInt gives 0 when the code is absent, so every reminder without a code shares
                // job id 0.
                int reqCode = extras.getInt(REMINDER_REQ_CODE_TAG);
                //below android 8 start the service directly, otherwise schedule a job
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    Intent intent1 = new Intent(context , ReminderAlarmService.class);
                    intent1.putExtra(REMINDER_REQ_CODE_TAG, reqCode);
                    intent1.putExtra(REMINDER_TEXT, reminder);
                    intent1.putExtra(REMINDER_PLAY_ALARM_TAG, REMINDER_PLAY_ALARM_NOW);
                    context.startService(intent1);
                }
                else {

                    // JobInfo extras must be a PersistableBundle, so the values are copied into a
                    // new one rather than reusing the intent's Bundle.
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putInt(REMINDER_REQ_CODE_TAG, reqCode);
                    bundle.putString(REMINDER_TEXT, reminder);
                    bundle.putInt(REMINDER_PLAY_ALARM_TAG, REMINDER_PLAY_ALARM_NOW);

                    JobScheduler jobScheduler =
                            (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                    ComponentName jobService = new ComponentName(
                            context,
                            ReminderAlarmJobService.class);

                    // The job id is the request code, so only a pending job for the same reminder
                    // is replaced.
                    JobInfo jobInfo = new JobInfo.Builder(reqCode,
                            jobService)
                            .setExtras(bundle)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setMinimumLatency(1)
                            .setOverrideDeadline(1)
                            .setPersisted(true)
                            .build();

                    // With both the minimum latency and the override deadline at 1 ms, the job
                    // runs almost at once, and because it is persisted, a job that has not run yet
                    // survives a reboot.
                    jobScheduler.schedule(jobInfo);
                }
            }
        }
    }
}
