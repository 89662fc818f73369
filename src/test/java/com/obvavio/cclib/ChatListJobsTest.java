package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

/** The chat list's own jobs: glance, backup and restore, filtered chats, sharing in, launcher drawer, call log. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {
    private String me;

    @Before
    public void setUp() {
        me = LocalTestSupport.setUpMe();
    }

    private static ChatMainScreen openChatList(Intent intent) throws Exception {
        final ChatMainScreen screen = Robolectric.buildActivity(ChatMainScreen.class, intent).setup().get();
        final ListView list = screen.findViewById(R.id.mainListView);
        LocalTestSupport.await("chat list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return screen;
    }

    private static View row(ChatMainScreen screen, String user) {
        ListView list = screen.findViewById(R.id.mainListView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (((RowItem) a.getItem(i)).user_name.equals(user)) return a.getView(i, null, new FrameLayout(screen));
        throw new AssertionError("no row for " + user);
    }

    @Test
    public void j11_glanceShowsTheLatestMessagesAndSendsNoReadReceipt() throws Exception {
        String peer = LocalTestSupport.newUserName();
        LocalTestSupport.addContact(peer, "Asha", 1);
        long unread = LocalTestSupport.storeMessage(peer, 0, 0, "are you there?", false, 27);
        MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
        ChatMainScreen screen = openChatList(new Intent());

        row(screen, peer).findViewById(R.id.imgGlanceMsgs).performClick();
        Intent glance = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GlanceAtMsgs.class.getName(), glance.getComponent().getClassName());
        GlanceAtMsgs shown = Robolectric.buildActivity(GlanceAtMsgs.class, glance).setup().get();
        assertEquals("Asha", ((TextView) shown.findViewById(R.id.txtGlanceMsgsHdr)).getText().toString());
        ListView msgs = shown.findViewById(R.id.lstMsgsGlance);
        ConvRowItem last = (ConvRowItem) msgs.getAdapter().getItem(msgs.getAdapter().getCount() - 1);
        assertEquals("are you there?", last.message);
        LocalTestSupport.idle();
        assertEquals("27", LocalTestSupport.queryString("SELECT status FROM user_messages WHERE messageID=" + unread));
        assertTrue(MessagesHelper.getMessageInstance().hmPendingMessages == null
                || MessagesHelper.getMessageInstance().hmPendingMessages.isEmpty());
    }
}
