package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.cclib.adapter.CustomConvAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules the local jobs rest on: contacts in the app's DB, stored date formats, row binding, invite links. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {
    private String me;

    @Before
    public void setUp() {
        me = LocalTestSupport.setUpMe();
    }

    private static MyContact reload(String userName) {
        for (MyContact c : DbHelper.getDbHelperInstance().getContacts())
            if (c.userName.equals(userName)) return c;
        return null;
    }

    @Test
    public void contactAddReadBackUpdateAndBlockThroughTheSchema() {
        String user = AppTestState.newUserName();
        MyContact c = new MyContact(user, "Asha", user + "@of.vendor.example", 1, 0, null, null, "a@example.org",
                "+91" + user, "KA01");
        Calendar created = Calendar.getInstance();
        created.set(2026, Calendar.MARCH, 4, 21, 7, 9);
        created.set(Calendar.MILLISECOND, 0);
        c.creationDate = created.getTime();
        assertTrue(MessagesHelper.getMessageInstance().addContact(c));
        assertFalse("a second add of the same user", MessagesHelper.getMessageInstance().addContact(
                new MyContact(user, "Other", null, 1, 0, null, null, null, null, null)));

        MyContact back = reload(user);
        assertEquals("Asha", back.displayName);
        assertEquals("+91" + user, back.phone);
        assertEquals("KA01", back.vehicleRegnNumber);
        assertEquals(created.getTime(), back.creationDate);
        assertEquals(1, back.isActive);
        assertFalse(back.isBlocked);

        back.displayName = "Asha K";
        back.email = "ak@example.org";
        assertEquals(1, DbHelper.getDbHelperInstance().updateContactProfile(back));
        assertEquals("Asha K", reload(user).displayName);
        assertEquals("ak@example.org", reload(user).email);

        assertTrue(DbHelper.getDbHelperInstance().blockUser(user));
        assertTrue(reload(user).isBlocked);
        DbHelper.getDbHelperInstance().unBlockUser(user);
        assertFalse(reload(user).isBlocked);
        DbHelper.getDbHelperInstance().blockUser(user);
        DbHelper.getDbHelperInstance().clearBlockedList();
        assertFalse(reload(user).isBlocked);
    }

    @Test
    public void storedDateFormatsParseBackAndRejectOtherForms() {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 31, 23, 59, 58);
        cal.set(Calendar.MILLISECOND, 0);
        Date d = cal.getTime();
        assertEquals("2026-12-31 23-59-58", Utils.DateTimeToString(d, "yyyy-MM-dd HH-mm-ss"));
        assertEquals(d, Utils.StringToDateTime("2026-12-31 23-59-58", "yyyy-MM-dd HH-mm-ss"));
        assertEquals("31-12-2026 23-59-58", Utils.DateTimeToString(d, "dd-MM-yyyy HH-mm-ss"));
        assertNull("colon time in a dash pattern", Utils.StringToDateTime("2026-12-31 23:59:58", "yyyy-MM-dd HH-mm-ss"));
        assertNull(Utils.StringToDateTime(null, "yyyy-MM-dd HH-mm-ss"));
        assertEquals("11:59pm", Utils.DateTimeToAMPMString(d));
        assertEquals("12:05am", Utils.DateTimeToAMPMString(Utils.AddToDate(d, Calendar.MINUTE, 6)));

        // A reminder body is parsed back to its time.
        MessagesHelper mh = MessagesHelper.getMessageInstance();
        assertEquals(d, mh.getReminderScheduledTime("Pay###31-12-2026 23-59-58"));
        assertNull(mh.getReminderScheduledTime("no time"));

        // Day comparison only: later the same day is 0, the next day is after.
        assertEquals(0, Utils.CompareDates(d, Utils.AddToDate(d, Calendar.SECOND, -50000)));
        assertTrue(Utils.CompareDates(Utils.AddToDate(d, Calendar.SECOND, 2), d) > 0);
        assertTrue(Utils.CompareDates(null, d) < 0);
    }

    @Test
    public void storedMessageKeepsItsDateAndDayHeaderInTheRemindersList() {
        long now = System.currentTimeMillis();
        Date yesterday = new Date(now - 86400000L);
        for (int i = 0; i < 2; i++) {
            MyMessage m = new MyMessage(now - 1000 * (i + 1), me, null, 1, "R" + i + "###01-01-2030 10-00-00", null, 80, me,
                    null, null, null, -1L, -1L, null, null, null, -1, null, 1, i == 0 ? new Date(now) : yesterday,
                    false, 15, false, false);
            DbHelper.getDbHelperInstance().insertDataInUserMessages(m);
        }
        List<ConvRowItem> rows = MessagesHelper.getMessageInstance().getMyReminders();
        // two reminders on two days: each gets a date header row in front of it
        assertEquals(4, rows.size());
        assertEquals(-1L, rows.get(0).messageid);
        assertEquals("R0###01-01-2030 10-00-00", rows.get(1).message);
        assertEquals(Utils.DateTimeToString(new Date(now), "yyyy-MM-dd HH-mm"),
                Utils.DateTimeToString(rows.get(1).msgDateTime, "yyyy-MM-dd HH-mm"));
        assertEquals(-1L, rows.get(2).messageid);
    }

    private static ConvRowItem row(int direction, int status, String text) {
        MyMessage m = new MyMessage(System.currentTimeMillis(), "9000000001", null, direction, text, null, 0, "9000000001",
                null, null, null, -1L, -1L, null, null, null, -1, null, direction, new Date(), false, status, false, false);
        return Utils.MessageToConvRowItem(m);
    }

    @Test
    public void conversationRowsBindTextAndOneTickPerOutgoingStatus() {
        List<ConvRowItem> items = new ArrayList<>();
        items.add(row(0, 27, "hello in"));
        int[] statuses = {15, 23, 27, 34, 41};
        for (int s : statuses) items.add(row(1, s, "out " + s));
        items.add(row(1, 99, "unknown status"));
        ShowMyReminders screen = Robolectric.buildActivity(ShowMyReminders.class).setup().get(); // a conversation list host
        CustomConvAdapter adapter = new CustomConvAdapter(screen, items);
        FrameLayout parent = new FrameLayout(screen);

        View in = adapter.getView(0, null, parent);
        assertEquals("hello in", ((TextView) in.findViewById(R.id.txtMessage)).getText().toString());
        View out = adapter.getView(1, null, parent);
        assertNotEquals("incoming and outgoing rows use different layouts",
                adapter.getItemViewType(0), adapter.getItemViewType(1));
        assertEquals("out 15", ((TextView) out.findViewById(R.id.txtMessage)).getText().toString());

        int[] ticks = {R.drawable.msg_status_pending, R.drawable.sent_tick_13, R.drawable.delivered_ping_11,
                R.drawable.read_tick_8, R.drawable.recall_success_5};
        for (int i = 0; i < statuses.length; i++) {
            ImageView tick = adapter.getView(i + 1, null, parent).findViewById(R.id.imgMsgStatus);
            assertEquals(View.VISIBLE, tick.getVisibility());
            assertEquals("status " + statuses[i], ticks[i], Shadows.shadowOf(tick.getDrawable()).getCreatedFromResId());
        }
        ImageView none = adapter.getView(statuses.length + 1, null, parent).findViewById(R.id.imgMsgStatus);
        assertEquals(View.INVISIBLE, none.getVisibility());
    }

    @Test
    public void inviteLinkPartsDecryptToTheGroupAndTheKeyMatters() {
        String group = "1800" + AppTestState.newUserName();
        String enc = Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", group);
        assertNotNull(enc);
        assertFalse(enc.contains(group));
        assertFalse("safe inside a query string", enc.matches(".*[&?=#/+ ].*"));
        assertNotEquals("random IV", enc, Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", group));
        assertEquals(group, Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", enc));
        assertEquals("Tea & Talk", Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER",
                Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", "Tea & Talk")));
        assertNotEquals(group, Utils.decryptedValueWithUrlEncoding("OTHER_KEY", enc));
        assertNull(Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", "not-a-cipher"));
    }
}
