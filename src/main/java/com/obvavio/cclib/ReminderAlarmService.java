/*
 * Handles the intent that ReminderAlarmReceiver starts on Android versions below 8. It takes a
 * partial wake lock, reads the reminder text and request code, and starts the ShowReminder
 * activity from a separate thread with the alarm flag set. The shared appContext on
 * XMPPConnHelper's instance is filled in if it is still empty, then used both for the power
 * service and for starting the activity. The thread releases the lock after the activity start
 * returns or fails, not when onHandleIntent returns.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public class ReminderAlarmService extends IntentService {

    private PowerManager.WakeLock wl = null;

    public ReminderAlarmService() {
        super("ReminderAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }

            PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.
                    getSystemService(Context.POWER_SERVICE);

            // A partial wake lock keeps the CPU running while the screen is off, so the device
            // does not sleep before the activity is launched.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NUWAY:Alarm");
            wl.acquire();
            // The final local gives the thread the lock taken for this intent, even if a later
            // intent replaces the field.
            final PowerManager.WakeLock lock = wl;

            Bundle extras = intent.getExtras();
            // If there are no extras, the text is null and the request code is 0, and the activity
            // is still launched with them.
            final String reminder = (extras != null) ? extras.getString(
                    ReminderAlarmReceiver.REMINDER_TEXT) : null;
            final int reqCode = (extras != null) ? extras.getInt(
                    ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG) : 0;

            new Thread() {
                @Override
                public void run() {

                    try {
                        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowReminder.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // an application context, not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG, reqCode);
                        intent.putExtra(ReminderAlarmReceiver.REMINDER_TEXT, reminder);
                        intent.putExtra(ReminderAlarmReceiver.REMINDER_PLAY_ALARM_TAG, ReminderAlarmReceiver.REMINDER_PLAY_ALARM_NOW);

                        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Release is wrapped on its own so that an error here stays inside the
                        // thread.
                        try {
                            lock.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

            // onHandleIntent returns right after starting the thread, so the service can finish
            // while the thread still runs; the wake lock is what keeps the device awake until
            // then.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
