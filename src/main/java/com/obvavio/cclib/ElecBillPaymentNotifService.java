/*
 * Handles three intent actions for an electricity bill reminder: fetch the due amount and post a
 * notification, snooze it by a day, or dismiss it until the next billing cycle. onHandleIntent
 * takes a partial wake lock and branches on the action. For BILL_PAY_NOTIF it reads the stored
 * provider and customer settings, calls Utils.getElecBillDueAmount on a separate thread, saves the
 * amount and fees, and posts the notification. The notification's Snooze and Dismiss buttons
 * broadcast to ElecBillPaymentNotifReceiver with the same action names this service handles. Both
 * of those paths write "nextreminder" to default shared preferences, call
 * Utils.scheduleElecBillPaymentReminder and cancel notification 86644.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obvavio.cclib.aggservices.ElecBillDueAmtResponse;

import java.util.Calendar;
import java.util.Date;

public class ElecBillPaymentNotifService extends IntentService {

    /**
     * The body text is REMINDER_TXT, a space, the amount and then REMINDER_TXT_SUFFIX, so an
     * amount of "450" reads "...amount is Rs. 450" followed by a new line and "Touch to pay".
     */
    public final static String REMINDER_HD = "Electricity Bill payment";
    public final static String REMINDER_TXT = "Your electricity bill payment might be due, amount is Rs.";
    public final static String REMINDER_TXT_SUFFIX = "\nTouch to pay";

    /**
     * Holds the lock taken by the latest onHandleIntent call, so that the snooze, dismiss and
     * error paths can release it.
     */
    private PowerManager.WakeLock wl = null;

    public ElecBillPaymentNotifService() {
        super("ElecBillPaymentNotifService");
    }

    protected void onHandleIntent(Intent intent) {
        try {
            // Every later call reaches system services and preferences through this shared
            // context, so it is filled from the service when nothing has set it yet.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }

            PowerManager pm = ((PowerManager)XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(POWER_SERVICE));
            // A partial wake lock keeps the CPU running while the bill amount is fetched on the
            // worker thread. That thread's finally block releases it; the snooze and dismiss
            // branches release it directly.
            final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":NUBillRem");
            wl = lock;
            wl.acquire();

            String action = intent.getAction();

            // If the action is null, equals throws, and the outer catch releases the lock.
            if (action.equals("BILL_PAY_NOTIF")) {

                // The fetch runs on its own thread, so onHandleIntent returns before the amount
                // arrives. The thread captures the local lock rather than the field, so a later
                // intent that replaces wl does not change which lock this thread releases.
                Thread t = new Thread() {
                    public void run() {
                        try {

                            SharedPreferences pdmSettings = PreferenceManager.getDefaultSharedPreferences(
                                    XMPPConnHelper.getXmppConnInstance().appContext);

                            // These four keys are null when they were never stored, and they are
                            // passed to the fetch as they are.
                            String providerId = pdmSettings.getString("prov", null);
                            String custId = pdmSettings.getString("cno", null);
                            String bu = pdmSettings.getString("bu", null);
                            String pc = pdmSettings.getString("pc", null);

                            ElecBillDueAmtResponse response = Utils.getElecBillDueAmount(custId, providerId, bu, pc);

                            // A notification is posted only when an amount comes back; otherwise
                            // the earlier "dueamt" and "fees" values stay in preferences.
                            if (response != null && response.amount != null) {
                                SharedPreferences.Editor editor = pdmSettings.edit();
                                editor.putString("dueamt", response.amount);
                                editor.putInt("fees", response.fees);
                                editor.apply();

                                showNotification(providerId, custId, response.amount, bu, pc);
                            }
                        } catch (Exception ee) {

                        } finally {
                            try {
                                // Releasing in finally drops the lock even when the fetch or the
                                // notification throws.
                                lock.release();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                t.start();
            } else if (action.equals("BILL_PAY_SNOOZE")) {
                snoozeNotification();
                wl.release();
            } else if (action.equals("BILL_PAY_DISMISS")) {
                deleteNotificationSchedule();
                wl.release();
            }
        } catch (Exception e) {
            try {
                wl.release();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Posts an ongoing notification under id 86644, the id removeNotification cancels. Any
     * exception is logged, and nothing is posted.
     */
    private void showNotification(String provId, String consNum, String dueAmt, String bu, String pc) {
        try {
            NotificationManager mNotificationManager = (NotificationManager)XMPPConnHelper.
                    getXmppConnInstance().appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // The PendingIntent to launch our activity if the user selects this notification
            Intent payBillIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayElectricityBill.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            payBillIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            payBillIntent.putExtra("provid", provId);
            payBillIntent.putExtra("consnum", consNum);
            payBillIntent.putExtra("dueamt", dueAmt);
            payBillIntent.putExtra("bu", bu);
            payBillIntent.putExtra("pc", pc);
            // The current time, truncated to an int, serves as the request code, so each posting
            // usually gets its own PendingIntent with its own extras instead of reusing an earlier
            // one.
            PendingIntent notificationIntent = PendingIntent.getActivity(XMPPConnHelper.getXmppConnInstance().appContext, (int) System.currentTimeMillis(),
                    payBillIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            SharedPreferences pdmSettings = PreferenceManager.getDefaultSharedPreferences(
                    XMPPConnHelper.getXmppConnInstance().appContext);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A user-chosen tone wins; otherwise the default notification sound is used, or "none"
            // when no default exists.
            String pTone = pdmSettings.getString("PING_TONE_NORMAL_CONTACTS", defaultSoundUri != null ? defaultSoundUri.toString() : "none");
            Uri notifTone = Uri.parse(pTone);

            // The default LED colour is "#" followed by the ARGB hex of R.color.blue;
            // ContextCompat is used when Utils.isMMOrLater is set, and Resources.getColor
            // otherwise.
            String ledColor = Utils.isMMOrLater ? pdmSettings.getString("NOTIFLEDCONTACTS",
                    "#" + Integer.toHexString(ContextCompat.getColor(XMPPConnHelper.getXmppConnInstance().appContext, R.color.blue)))
                    :
                    pdmSettings.getString("NOTIFLEDCONTACTS",
                            "#" + Integer.toHexString(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.blue)));

            // Keeps only the last six hex digits, dropping any alpha, so "#ff112233" becomes
            // "112233" and later parses to 0x112233. A string shorter than six characters throws
            // here, and nothing is posted.
            ledColor = ledColor.substring(ledColor.length() - 6);

            // build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(XMPPConnHelper.getXmppConnInstance().appContext, "com.obvavio.cclib.ELECBILL");
            builder.setSmallIcon(Utils.getNotifIcon(1));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(ContextCompat.getColor(XMPPConnHelper.getXmppConnInstance().appContext, R.color.logo_red));
            } else {
                builder.setColor(XMPPConnHelper.getXmppConnInstance().appContext.getResources().getColor(R.color.logo_red));
            }

            //snooze
            Intent snoozeInt = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ElecBillPaymentNotifReceiver.class);
            snoozeInt.setAction("BILL_PAY_SNOOZE");
            // The fixed request codes and FLAG_UPDATE_CURRENT mean that every posting reuses the
            // same two broadcast PendingIntents.
            PendingIntent snoozePi = PendingIntent.getBroadcast(XMPPConnHelper.getXmppConnInstance().appContext,
                    ElecBillPaymentNotifReceiver.BILLPAY_SNOOZE_REQCODE, snoozeInt, PendingIntent.FLAG_UPDATE_CURRENT);

            //dismiss
            Intent dismissInt = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ElecBillPaymentNotifReceiver.class);
            dismissInt.setAction("BILL_PAY_DISMISS");
            PendingIntent dismissPi = PendingIntent.getBroadcast(XMPPConnHelper.getXmppConnInstance().appContext,
                    ElecBillPaymentNotifReceiver.BILLPAY_DISMISS_REQCODE, dismissInt, PendingIntent.FLAG_UPDATE_CURRENT);



            NotificationCompat.Action snooze = new NotificationCompat.Action(R.drawable.ic_snooze_lollipop_v1, "Snooze",
                    snoozePi);

            NotificationCompat.Action dismiss = new NotificationCompat.Action(android.R.drawable.ic_menu_delete, "Dismiss",
                    dismissPi);

            // Ongoing and not auto-cancelling, so tapping the body leaves the notification in
            // place; only removeNotification, reached through snooze or dismiss, clears it.
            builder.setContentTitle(REMINDER_HD)
                    .setContentText(REMINDER_TXT + " " + dueAmt + REMINDER_TXT_SUFFIX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(REMINDER_TXT + " " + dueAmt + REMINDER_TXT_SUFFIX))
                    .setContentIntent(notificationIntent)
                    .addAction(snooze)
                    .addAction(dismiss)
                    .setLights(Integer.parseInt(ledColor, 16), 100, 1000)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSound(notifTone);

            Notification notif = builder.build();

            // The channel is created on every posting. Android keeps an existing channel's sound
            // and light settings, so the tone and colour set here take effect only when the
            // channel is first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Configure the notification channel.
                android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel("com.obvavio.cclib.ELECBILL", "NUWAY NOTIF ELEC BILL",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.shouldShowLights();
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setLightColor(Integer.parseInt(ledColor, 16));
                notificationChannel.setSound(notifTone, null);
                mNotificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Before channels existed, lights are switched on through the notification's own
                // flags.
                notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            // Send the notification.
            mNotificationManager.notify(86644, notif);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeNotification() {
        try {
            NotificationManager mNotificationManager = (NotificationManager)XMPPConnHelper.getXmppConnInstance()
                    .appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(86644);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has no catch of its own: an exception reaches onHandleIntent's catch, which releases the
     * wake lock instead of the release that follows the call.
     */
    private void snoozeNotification() {
        SharedPreferences pdmSettings = PreferenceManager.getDefaultSharedPreferences(
                XMPPConnHelper.getXmppConnInstance().appContext);

        Date nextReminder;
        nextReminder = Utils.getCurrentDateTime();
        // The next reminder is 24 hours from now, at the same clock time.
        nextReminder = Utils.AddToDate(nextReminder, Calendar.DAY_OF_MONTH, 1);

        SharedPreferences.Editor editor = pdmSettings.edit();
        editor.putString("nextreminder", Utils.DateTimeToString(nextReminder, "dd-MM-yyyy HH-mm-ss"));
        editor.apply();
        // apply updates the in-memory preferences at once, so the scheduler called here already
        // sees the new "nextreminder".
        Utils.scheduleElecBillPaymentReminder();
        removeNotification();
    }

    private void deleteNotificationSchedule() {
        try {
            SharedPreferences pdmSettings = PreferenceManager.getDefaultSharedPreferences(
                    XMPPConnHelper.getXmppConnInstance().appContext);

            // With no stored due date, nothing is rescheduled, but the notification is cleared.
            String dueDateStr = pdmSettings.getString("duefchon", null);

            if (dueDateStr == null) {
                removeNotification();
                return;
            }
            Date dueDate = Utils.StringToDateTime(dueDateStr, "dd-MM-yyyy HH-mm-ss");

            Date nextMonth;
            // The next reminder falls 25 days after the stored due date.
            nextMonth = Utils.AddToDate(dueDate, Calendar.DAY_OF_MONTH, 25);

            SharedPreferences.Editor editor = pdmSettings.edit();
            editor.putString("nextreminder", Utils.DateTimeToString(nextMonth, "dd-MMM-yy 17-00-00"));
            editor.apply();
            Utils.scheduleElecBillPaymentReminder();
            removeNotification();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
