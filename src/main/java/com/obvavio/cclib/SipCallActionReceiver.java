/*
 * Passes a call-state broadcast, with a state and an optional incoming number, on to background
 * processing. Below Android O it starts SipCallActionService with the same extras. From O on,
 * where starting background services is restricted, it copies them into a PersistableBundle and
 * schedules SipCallActionJobService to run almost at once.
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
import android.telephony.TelephonyManager;

public class SipCallActionReceiver extends BroadcastReceiver {
    public static final String ACTION = "android.cclib.sip.CALL";
    public static final String IP_CALL_NUM_PREFIX = "Nu:";

    @Override
    public void onReceive(Context context, Intent intent) {
        String callAction = intent.getAction();
        // Accepts a null, empty or ACTION action; any other action is ignored.
        if (callAction == null || callAction.isEmpty() || callAction.equals(ACTION)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    String incomingNo = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Intent consIntent = new Intent(context, SipCallActionService.class);
                        consIntent.putExtra(TelephonyManager.EXTRA_STATE, state);
                        // The number is copied only when present, so consumers that read it with a
                        // null default see null.
                        if (incomingNo != null) {
                            consIntent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNo);
                        }
                        context.startService(consIntent);
                    } else {
                        // doing job scheduler
                        PersistableBundle neoBundle = new PersistableBundle();
                        neoBundle.putString(TelephonyManager.EXTRA_STATE, state);
                        if (incomingNo != null) {
                            neoBundle.putString(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNo);
                        }
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        ComponentName componentName = new ComponentName(context, SipCallActionJobService.class);
                        // With a fixed job id of 1, scheduling again replaces a pending job with
                        // the same id, so only the latest call state waits.
                        JobInfo.Builder builder = new JobInfo.Builder(1, componentName)
                                .setExtras(neoBundle)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setMinimumLatency(1).setOverrideDeadline(1).setPersisted(true);
                        jobScheduler.schedule(builder.build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
