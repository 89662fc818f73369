package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Electricity bill: due amount from the server or by hand, payment, and the monthly reminder. */
@RunWith(RobolectricTestRunner.class)
public class CommerceBillsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        CommerceTestSupport.setUpMe();
        assertTrue(com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(false));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private PayElectricityBill open(Intent intent) throws Exception {
        final PayElectricityBill screen = Robolectric.buildActivity(PayElectricityBill.class, intent).setup().get();
        final Spinner providers = screen.findViewById(R.id.spElecProviders);
        final Spinner options = screen.findViewById(R.id.spPaymentOptions);
        CommerceTestSupport.await("providers and payment options", () -> providers.getAdapter() != null
                && providers.getAdapter().getCount() == 2 && options.getAdapter() != null);
        return screen;
    }

    /** The bill reminder's alarm (other jobs set alarms too). */
    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            Intent i = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null
                    && ElecBillPaymentNotifReceiver.class.getName().equals(i.getComponent().getClassName()))
                return a;
        }
        return null;
    }

    /** Runs the service the reminder receiver started, as the system would. */
    private void runReminderService() {
        Intent started;
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(started);
        } while (!ElecBillPaymentNotifService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(ElecBillPaymentNotifService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void billNotFoundIsEnteredByHandAndItsPaymentSetsTheReminder() throws Exception {
        final PayElectricityBill screen = open(new Intent(app, PayElectricityBill.class));
        ((EditText) screen.findViewById(R.id.txtConsumerNumber)).setText("4711");
        screen.findViewById(R.id.btnGetDueAmt).performClick();
        final TextView msg = screen.findViewById(R.id.lblDueAmtMsg);
        CommerceTestSupport.await("the due-amount answer", () -> msg.getVisibility() == View.VISIBLE);
        assertEquals("Could not fetch Due Amount, please enter manually", msg.getText().toString());
        EditText amount = screen.findViewById(R.id.txtElecBillAmt);
        assertTrue(amount.isEnabled());
        amount.setText("640");
        assertTrue(((TextView) screen.findViewById(R.id.txtPaymentFees)).getText().toString().startsWith("5"));

        ShadowToast.reset();
        screen.findViewById(R.id.btnPayElecBill).performClick();
        CommerceTestSupport.await("the unpaid bill payment", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("unpaid"));
        assertEquals(DbHelper.getDbHelperInstance().getOperators(4).get(0).operator_code,
                prefs.getString(PayElectricityBill.PROVIDER_KEY, null));
        assertEquals("4711", prefs.getString(PayElectricityBill.CONSUMER_NO_KEY, null));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, PayElectricityBill.REMINDER_NEXT_AFTER_DAYS);
        due.set(Calendar.HOUR_OF_DAY, 17);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), reminderAlarm().getTriggerAtMs());
    }

    @Test
    public void reminderShowsTheFetchedBillOpensItReadOnlyAndSnoozes() throws Exception {
        String consumer = "12" + AppTestState.newUserName();
        prefs.edit().putString(PayElectricityBill.PROVIDER_KEY, "BES").putString(PayElectricityBill.CONSUMER_NO_KEY, consumer)
                .putString(PayElectricityBill.NEXT_REMINDER_DATE, Utils.DateTimeToString(Utils.AddToDate(
                        Utils.getCurrentDateTime(), Calendar.DATE, 25), "dd-MMM-yy 17-00-00")).apply();
        Utils.scheduleElecBillPaymentReminder();
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        alarm.operation.send();
        CommerceTestSupport.await("the receiver", () -> true);
        runReminderService();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CommerceTestSupport.await("the reminder", () -> Shadows.shadowOf(nm).getNotification(86644) != null);
        Notification n = Shadows.shadowOf(nm).getNotification(86644);
        assertNotNull("its channel exists", nm.getNotificationChannel(n.getChannelId()));
        String due = prefs.getString(PayElectricityBill.DUEAMT, null);
        assertNotNull(due);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Rs. " + due));

        // a tap opens the bill with the fetched amount, not editable
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(consumer, tap.getStringExtra(PayElectricityBill.CONS_NUM));
        final PayElectricityBill screen = open(tap);
        final EditText amount = screen.findViewById(R.id.txtElecBillAmt);
        CommerceTestSupport.await("the amount shown", () -> due.equals(amount.getText().toString()));
        assertFalse(amount.isEnabled());

        // Snooze: the reminder goes away and comes back tomorrow
        n.actions[0].actionIntent.send();
        CommerceTestSupport.await("the receiver", () -> true);
        runReminderService();
        CommerceTestSupport.await("the snoozed reminder to go", () -> Shadows.shadowOf(nm).getNotification(86644) == null);
        long tomorrow = System.currentTimeMillis() + 24L * 3600 * 1000;
        assertTrue(Math.abs(reminderAlarm().getTriggerAtMs() - tomorrow) < 120000);

        // another consumer number: the fetched bill's amount is not paid for it
        ((EditText) screen.findViewById(R.id.txtConsumerNumber)).setText("4712");
        ShadowToast.reset();
        screen.findViewById(R.id.btnPayElecBill).performClick();
        CommerceTestSupport.await("the amount asked for", () -> "Enter Bill amount".equals(ShadowToast.getTextOfLatestToast()));
    }
}
