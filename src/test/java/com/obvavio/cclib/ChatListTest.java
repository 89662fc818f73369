package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** J6 chat list, J8 global search, J9 managing a conversation from the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    static ChatMainScreen openChatList() throws Exception {
        Utils.IsAppBootUpSuccess = false;
        final ChatMainScreen screen = Robolectric.buildActivity(ChatMainScreen.class).setup().visible().get();
        final ListView list = screen.findViewById(R.id.mainListView);
        ChatTestSupport.await("chat rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getOnItemClickListener() != null;
            }
        });
        return screen;
    }

    /** The list row of this user as drawn now. */
    static View row(ChatMainScreen screen, String userName) {
        ListView list = screen.findViewById(R.id.mainListView);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            RowItem item = (RowItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item.user_name.equals(userName)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void chatListShowsLastMessagesBadgeAndTicksAndOpensTheConversation() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer writer = new ChatTestSupport.Peer(); ChatTestSupport.Peer reader = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(writer.userName, "Writer");
            MyContact readerContact = ChatTestSupport.addContact(reader.userName, "Reader");
            writer.send(me, System.currentTimeMillis(), 0, "are you there?", null);
            writer.next(27);
            MessagesHelper.getMessageInstance().sendPing(readerContact, reader.userName, "see you", 0, false, null, null, 0, 0, null, null, null, 0);
            final long id = Long.parseLong(reader.next(0).getStanzaId());
            reader.send(me, System.currentTimeMillis(), 27, "27", id);
            ChatTestSupport.await("delivered", ChatMessagingTest.status("SELECT status FROM user_messages WHERE messageID=" + id, 27));

            ChatMainScreen screen = openChatList();
            View w = row(screen, writer.userName);
            assertNotNull(w);
            assertEquals("are you there?", ((TextView) w.findViewById(R.id.lastmsg)).getText().toString());
            assertEquals(View.VISIBLE, w.findViewById(R.id.mainScrBadge).getVisibility());
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("1", ((TextView) w.findViewById(R.id.mainScrBadge).findViewById(R.id.txtBadge)).getText().toString());
            View r = row(screen, reader.userName);
            assertEquals("see you", ((TextView) r.findViewById(R.id.lastmsg)).getText().toString());
            assertEquals(View.VISIBLE, r.findViewById(R.id.mainScrReadStatus).getVisibility());
            assertEquals(R.drawable.delivered_ping_11, Shadows.shadowOf(((android.widget.ImageView) r.findViewById(R.id.mainScrReadStatus)).getDrawable()).getCreatedFromResId());

            ListView list = screen.findViewById(R.id.mainListView);
            int pos = list.getPositionForView(w);
            list.performItemClick(w, pos, pos);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SecondScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(writer.userName, next.getStringExtra("username"));
            assertEquals(writer.userName, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
        }
    }

    @Test
    public void globalSearchFindsThePeerAndATapOpensTheConversation() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            VCard card = new VCard();
            card.setNickName("Search Peer");
            VCardManager.getInstanceFor(peer.conn).saveVCard(card);

            Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " " + peer.userName + " ");
            SearchContactsResults screen = Robolectric.buildActivity(SearchContactsResults.class, search).setup().visible().get();
            final ListView list = screen.findViewById(R.id.searchContactsResultsList);
            ChatTestSupport.await("search results", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getCount() > 0;
                }
            });
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(peer.userName, ((RowItem) list.getAdapter().getItem(0)).user_name);
            assertEquals("Search Peer", ((RowItem) list.getAdapter().getItem(0)).member_name);

            list.performItemClick(null, 0, 0);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SecondScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(peer.userName, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
            assertTrue(screen.isFinishing());
        }
    }

    static void longPress(ChatMainScreen screen, String userName) {
        ListView list = screen.findViewById(R.id.mainListView);
        View r = row(screen, userName);
        int pos = list.getPositionForView(r);
        list.getOnItemLongClickListener().onItemLongClick(list, r, pos, pos);
    }

    static void yes() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actionRight).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressMenuMutesBlocksRenamesLocksAndDeletesTheConversation() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (final ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, peer.userName);
            peer.send(me, System.currentTimeMillis(), 0, "hello", null);
            peer.next(27);
            final ChatMainScreen screen = openChatList();
            final String[] who = {peer.userName};

            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Mute");
            yes();
            assertEquals(Long.valueOf(1), ChatTestSupport.queryLong("SELECT ismuted FROM ctsplatt WHERE username=?", who));

            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Block");
            yes();
            assertEquals(Long.valueOf(1), ChatTestSupport.queryLong("SELECT isblocked FROM myblockedcontacts WHERE username=?", who));
            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Unblock");
            yes();
            assertEquals(Long.valueOf(0), ChatTestSupport.queryLong("SELECT count(*) FROM myblockedcontacts WHERE username=? AND isblocked=1", who));

            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Save contact");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.txtPrompt)).setText("Ravi");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Ravi", ChatTestSupport.queryString("SELECT membername FROM mycontacts WHERE username=?", who));
            assertEquals("Ravi", ((TextView) row(screen, peer.userName).findViewById(R.id.member_name)).getText().toString());

            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Lock chat");
            assertEquals("no PIN, no lock", Long.valueOf(0), ChatTestSupport.queryLong("SELECT locked FROM mycontacts WHERE username=?", who));
            DbHelper.getDbHelperInstance().updateGdLockInfo(null, null, 4321);
            MessagesHelper.getMessageInstance().gdLock = 4321;
            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Lock chat");
            yes();
            ChatTestSupport.await("locked", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Long.valueOf(1).equals(ChatTestSupport.queryLong("SELECT locked FROM mycontacts WHERE username=?", who));
                }
            });
            assertEquals(View.VISIBLE, row(screen, peer.userName).findViewById(R.id.mainScrGdLock).getVisibility());
            assertEquals("<Locked>", ((TextView) row(screen, peer.userName).findViewById(R.id.lastmsg)).getText().toString());

            longPress(screen, peer.userName);
            ChatTestSupport.clickPopupItem("Delete");
            yes();
            ChatTestSupport.await("conversation deleted", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Long.valueOf(0).equals(ChatTestSupport.queryLong("SELECT count(*) FROM user_messages WHERE username=?", who))
                            && row(screen, peer.userName) == null;
                }
            });
        }
    }
}
