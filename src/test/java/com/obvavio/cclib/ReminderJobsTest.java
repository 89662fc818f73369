package com.obvavio.cclib;

import static com.obvavio.cclib.LocalTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private String me;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        me = setUpMe();
    }

    private ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm a) {
        return Shadows.shadowOf(a.operation).getSavedIntent();
    }

    /** Stores a reminder for me the way AddReminder does, due at the given time. */
    private long storeMyReminder(String text, Date when, long id) {
        MyMessage m = new MyMessage(id, me, null, 1, text + "###" + Utils.DateTimeToString(when, "dd-MM-yyyy HH-mm-ss"),
                null, 80, me, null, null, null, -1L, -1L, null, null, null, -1, null, 1,
                Utils.getCurrentDateTime(), false, 15, false, false);
        return DbHelper.getDbHelperInstance().insertDataInUserMessages(m);
    }

    @Test
    public void j1_setReminderForMyselfWithPickedDateAndTimeArmsTheAlarm() {
        Calendar opened = Calendar.getInstance();
        AddReminder screen = Robolectric.buildActivity(AddReminder.class,
                new Intent().putExtra("username", me)).setup().get();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        when.set(Calendar.HOUR_OF_DAY, 19);
        when.set(Calendar.MINUTE, 35);

        screen.findViewById(R.id.lblReminderDate).performClick();
        Intent pickDate = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomDatePicker.class.getName(), pickDate.getComponent().getClassName());
        CustomDatePicker datePicker = Robolectric.buildActivity(CustomDatePicker.class, pickDate).setup().get();
        ((DatePicker) datePicker.findViewById(R.id.reminderDatePicker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        datePicker.findViewById(R.id.btnSet).performClick();
        assertTrue(datePicker.isFinishing());
        assertEquals(Utils.DateTimeToString(when.getTime(), "dd-MMM-yy"),
                ((TextView) screen.findViewById(R.id.lblReminderDate)).getText().toString());

        // The time picker opens on the time the screen was opened (the minute may have turned since).
        screen.findViewById(R.id.lblReminderTime).performClick();
        Intent pickTime = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomTimePicker.class.getName(), pickTime.getComponent().getClassName());
        Calendar now = Calendar.getInstance();
        String shown = pickTime.getStringExtra("time");
        assertTrue(shown, shown.equals(opened.get(Calendar.HOUR_OF_DAY) + "#" + opened.get(Calendar.MINUTE))
                || shown.equals(now.get(Calendar.HOUR_OF_DAY) + "#" + now.get(Calendar.MINUTE)));
        // Touch mode as on a device: otherwise the picker's clearFocus on Set hands focus to its AM label.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        CustomTimePicker timePicker = Robolectric.buildActivity(CustomTimePicker.class, pickTime).setup().get();
        TimePicker clock = timePicker.findViewById(R.id.reminderTimePicker);
        clock.setHour(19);
        clock.setMinute(35);
        timePicker.findViewById(R.id.btnSet).performClick();
        assertTrue(timePicker.isFinishing());
        assertEquals("07:35pm", ((TextView) screen.findViewById(R.id.lblReminderTime)).getText().toString());

        ((EditText) screen.findViewById(R.id.txtReminder)).setText("Call the bank");
        screen.findViewById(R.id.btnSet).performClick();

        assertTrue(screen.isFinishing());
        String body = queryString(
                "SELECT message FROM user_messages WHERE username=? AND msgtype=80 AND msgdirection=1 AND status=15", me);
        assertEquals("Call the bank###" + Utils.DateTimeToString(when.getTime(), "dd-MM-yyyy HH-mm"), body.substring(0, body.length() - 3));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull("alarm armed", alarm);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(when.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        Intent fired = alarmIntent(alarm);
        assertEquals(ReminderAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Call the bank", fired.getStringExtra(ReminderAlarmReceiver.REMINDER_TEXT));
    }

    @Test
    public void j1_emptyTitleKeepsTheDialogOpenAndStoresNothing() {
        AddReminder screen = Robolectric.buildActivity(AddReminder.class,
                new Intent().putExtra("username", me)).setup().get();
        ((EditText) screen.findViewById(R.id.txtReminder)).setText("   ");
        screen.findViewById(R.id.btnSet).performClick();
        assertTrue(!screen.isFinishing());
        assertNull(queryString("SELECT message FROM user_messages WHERE msgtype=80"));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void j4_alarmRingsThenDismissCancelsAndSnoozeRearmsInFiveMinutes() {
        new ReminderAlarmReceiver().onReceive(app, new Intent()
                .putExtra(ReminderAlarmReceiver.REMINDER_TEXT, "Pay rent")
                .putExtra(ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG, 12345678));
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs().get(0);
        assertEquals(ReminderAlarmJobService.class.getName(), job.getService().getClassName());
        assertEquals("Pay rent", job.getExtras().getString(ReminderAlarmReceiver.REMINDER_TEXT));

        Intent ring = new Intent().putExtra("TEXT", "Pay rent").putExtra("REQCODE", 12345678).putExtra("PLAY", 0);
        Utils.setupReminderAlarm(12345678, "Pay rent", System.currentTimeMillis() + 60000);
        ShowReminder shown = Robolectric.buildActivity(ShowReminder.class, ring).setup().get();
        assertEquals("Pay rent", ((TextView) shown.findViewById(R.id.txtReminder)).getText().toString());
        shown.findViewById(R.id.btnDismiss).performClick();
        assertTrue(shown.isFinishing());
        assertTrue("dismiss cancels the alarm", alarms().getScheduledAlarms().isEmpty());

        ShowReminder again = Robolectric.buildActivity(ShowReminder.class, ring).setup().get();
        long before = System.currentTimeMillis();
        again.findViewById(R.id.btnSnooze).performClick();
        assertTrue(again.isFinishing());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms().getNextScheduledAlarm();
        assertNotNull(snoozed);
        assertTrue(Math.abs(snoozed.getTriggerAtMs() - (before + 300000)) < 5000);
        assertEquals(12345678, alarmIntent(snoozed).getIntExtra(ReminderAlarmReceiver.REMINDER_REQ_CODE_TAG, 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("snooze leaves a notification", Shadows.shadowOf(nm).getNotification(12345678));
    }

    @Test
    public void j5_myRemindersListsAllAndDeletesTheSelectedOne() throws Exception {
        long now = System.currentTimeMillis();
        storeMyReminder("First", new Date(now + 3600000), now - 200000);
        storeMyReminder("Second", new Date(now + 7200000), now - 100000);
        final ShowMyReminders screen = Robolectric.buildActivity(ShowMyReminders.class).setup().get();
        final ListView list = screen.findViewById(R.id.lstMyRemindersView);
        await("reminders listed", () -> list.getAdapter() != null);
        int reminders = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ConvRowItem) list.getAdapter().getItem(i)).messageid > 0) reminders++;
        assertEquals(2, reminders);

        int pos = list.getAdapter().getCount() - 1;
        long deletedId = ((ConvRowItem) list.getAdapter().getItem(pos)).messageid;
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        list.setItemChecked(pos, true);
        idle();
        screen.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        idle();

        assertNull(queryString("SELECT message FROM user_messages WHERE messageID=?", String.valueOf(deletedId)));
        assertEquals("1", queryString("SELECT count(*) FROM user_messages WHERE msgtype=80"));
    }

    @Test
    public void j5_noRemindersShowsTheEmptyLabelAndTheAddButtonOpensAddReminder() throws Exception {
        final ShowMyReminders screen = Robolectric.buildActivity(ShowMyReminders.class).setup().get();
        await("empty label", () ->
                screen.findViewById(R.id.lblRemindersNoRec).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.fabAddReminder).performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AddReminder.class.getName(), next.getComponent().getClassName());
        assertEquals(me, next.getStringExtra("username"));
    }

    @Test
    public void j8_afterRebootTheBootJobIsScheduledAndEachFutureReminderIsRearmed() {
        long now = System.currentTimeMillis(), aMomentAgo = now / 100000 * 100000 - 100000;
        storeMyReminder("Past", new Date(now - 3600000), now - 300000);
        // two reminders set a second apart, each with its own alarm
        storeMyReminder("Future", new Date(now + 3600000), aMomentAgo);
        storeMyReminder("Future", new Date(now + 7200000), aMomentAgo + 1000);

        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
        assertEquals(BootupJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(1, jobs.get(0).getExtras().getInt("mode"));

        assertTrue(Utils.ProcessAppBootUp()); // what the boot-mode start of the message service runs
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        int reminderAlarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : armed) {
            Intent i = alarmIntent(a);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ReminderAlarmReceiver.class.getName())) {
                reminderAlarms++;
                assertEquals("Future", i.getStringExtra(ReminderAlarmReceiver.REMINDER_TEXT));
            }
        }
        assertEquals(2, reminderAlarms);
    }

    private static String due(long at) {
        return Utils.DateTimeToString(new Date(at), "dd-MM-yyyy HH-mm-ss");
    }

    @Test
    public void j2_reminderForAContactIsQueuedToThemAndACopyIsArmedForMe() {
        final String friend = AppTestState.newUserName();
        addContact(friend, "Friend", 1);
        AddReminder screen = Robolectric.buildActivity(AddReminder.class,
                new Intent().putExtra("username", friend)).setup().get();
        assertEquals("Friend", ((TextView) screen.findViewById(R.id.txtContactName)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.chkAddReminderForMe)).setChecked(true);
        ((EditText) screen.findViewById(R.id.txtReminder)).setText("Bring the keys");
        screen.findViewById(R.id.btnSet).performClick();
        assertTrue(screen.isFinishing());

        String sql = "SELECT message FROM user_messages WHERE username=? AND msgtype=80 AND msgdirection=1 AND status=15";
        assertTrue(queryString(sql, friend).startsWith("Bring the keys###"));
        assertTrue(queryString(sql, me).startsWith("Bring the keys###"));
        PendingMessage queued = MessagesHelper.getMessageInstance().hmPendingMessages.values().iterator().next();
        assertEquals(1, MessagesHelper.getMessageInstance().hmPendingMessages.size());
        assertEquals(friend, queued.getMessage().getMessageUserName());
        assertEquals(80, queued.getMessage().getMsgType());
        assertEquals(1, queued.getContactType());
        assertNotNull("chat row updated", MessagesHelper.getMessageInstance().getChatRow(friend));
        assertEquals("only my copy rings here", 1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void j3_reminderFromAContactIsStoredAndArmedAndItsRecallDisarmsIt() throws Exception {
        String myName = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, "Peer");
            final long id = System.currentTimeMillis();
            long at = id + 3600000;
            peer.send(myName, id, 80, "Water the plants###" + due(at), null);
            await("alarm armed", () -> !alarms().getScheduledAlarms().isEmpty());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            assertEquals(at / 1000, alarm.getTriggerAtMs() / 1000);
            assertEquals("Water the plants", alarmIntent(alarm).getStringExtra(ReminderAlarmReceiver.REMINDER_TEXT));
            assertEquals("Water the plants###" + due(at), queryString(
                    "SELECT message FROM user_messages WHERE username=? AND msgtype=80 AND msgdirection=0", peer.userName));

            peer.send(myName, id + 1, 40, "rc:#:" + id, id);
            peer.next(41);
            assertTrue(alarms().getScheduledAlarms().isEmpty());
        }
    }

    @Test
    public void j6_cancelReminderFromItsBubbleDisarmsItAndMarksItCancelled() throws Exception {
        String friend = AppTestState.newUserName();
        MyContact contact = addContact(friend, "Friend", 1);
        final long id = storeMessage(friend, 0, 80, "Pay rent###" + due(System.currentTimeMillis() + 3600000), false, 27);
        MessagesHelper.getMessageInstance().addReminder(id, "Pay rent###" + due(System.currentTimeMillis() + 3600000));
        assertEquals(1, alarms().getScheduledAlarms().size());

        SecondScreen chat = ChatMessagingTest.openConversation(contact);
        ListView list = chat.findViewById(R.id.convView);
        int pos = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(pos, null, list);
        row.findViewById(R.id.btnCancelReminder).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.actionRight).performClick();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("45", queryString("SELECT status FROM user_messages WHERE messageID=" + id));
        assertEquals(View.GONE, row.findViewById(R.id.btnCancelReminder).getVisibility());
    }

    @Test
    public void j7_conferenceInviteSetsAnAlarmFifteenMinutesBeforeOnlyWhenThereIsTime() throws Exception {
        String host = AppTestState.newUserName();
        MyContact contact = addContact(host, "Host", 1);
        long soon = System.currentTimeMillis() + 10 * 60000, later = System.currentTimeMillis() + 60 * 60000;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSSZ", java.util.Locale.getDefault());
        for (long at : new long[]{soon, later})
            storeMessage(host, 0, 125, "Join https://meet.jit.si/x\nConference name: Standup\n"
                    + "Conference code: 4711\nMeeting time: " + f.format(new Date(at)), false, 34);

        SecondScreen chat = ChatMessagingTest.openConversation(contact);
        ListView list = chat.findViewById(R.id.convView);
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last - 1, null, list).findViewById(R.id.btnSetReminder).performClick();
        assertEquals("Your meeting is less than 15mins away.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        list.getAdapter().getView(last, null, list).findViewById(R.id.btnSetReminder).performClick();
        assertEquals("Reminder is set", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(later - 15 * 60000, alarm.getTriggerAtMs());
        assertEquals("15 mins to your meeting\n\nStandup\nConference code: 4711\n",
                alarmIntent(alarm).getStringExtra(ReminderAlarmReceiver.REMINDER_TEXT));
    }
}
