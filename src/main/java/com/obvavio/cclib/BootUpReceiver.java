/*
 * When a broadcast arrives, starts the message service with mode 1 and user status "-1". From
 * Android 8 it schedules a persisted BootupJobService job that needs any network and waits at
 * least 30 seconds; older versions start MessageService directly.
 */
package com.obvavio.cclib;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        try {
            // Background service starts are restricted from Android 8, so those versions go
            // through the job scheduler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("mode", 1);
                bundle.putString("userstatus", "-1"); // placeholder user status
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(context, BootupJobService.class);
                // A fixed job id means a second schedule replaces the pending job instead of
                // adding another.
                JobInfo jobInfo = new JobInfo.Builder(179584, componentName).setExtras(bundle).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(30000).setPersisted(true).build();
                jobScheduler.schedule(jobInfo);
            } else {
                Intent i = new Intent(context, MessageService.class);
                i.putExtra("mode", 1);
                i.putExtra("userstatus", "-1"); // placeholder user status
                context.startService(i);
            }
        } catch(Exception e) {e.printStackTrace();}
    }
}
