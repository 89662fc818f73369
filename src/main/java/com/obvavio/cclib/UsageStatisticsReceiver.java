/*
 * Starts the usage-statistics work whenever the broadcast arrives. Before Android 8.0 it starts
 * UsageStatisticsService directly; from 8.0 on it schedules UsageStatisticsJobService as job 1,
 * requiring any network, due almost immediately and persisted across reboots.
 */
package com.obvavio.cclib;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class UsageStatisticsReceiver extends BroadcastReceiver {

    public static final int FREQUENCY  = 24 * 60 * 60;
    public static final String LASTCHKTAG = "usgstatchk";

    @Override
    public void onReceive(Context context, Intent intent) {

        // From Android 8.0, background service starts are restricted, so newer versions use
        // JobScheduler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent background = new Intent(context, UsageStatisticsService.class);
            context.startService(background);
        }
        else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName serviceComponent = new ComponentName(context, UsageStatisticsJobService.class);

            JobInfo jobInfo = new JobInfo
                .Builder(1, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1)
                .setOverrideDeadline(1)
                .setPersisted(true)
                .build();

            // Scheduling again with the same job ID 1 replaces any pending job with that ID.
            scheduler.schedule(jobInfo);
        }
    }
}
