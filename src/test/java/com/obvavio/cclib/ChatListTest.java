package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 chat list, J8 global search, J9 managing a conversation from the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /** The chat list as the app starts it, once its rows and listeners are in place. */
    static ChatMainScreen openChatList() throws Exception {
        Utils.IsAppBootUpSuccess = false;
        ChatMainScreen screen = Robolectric.buildActivity(ChatMainScreen.class).setup().visible().get();
        ListView list = screen.findViewById(R.id.mainListView);
        ChatTestSupport.await("chat rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getOnItemClickListener() != null);
        return screen;
    }

    static View row(ChatMainScreen screen, String name) {
        return ChatTestSupport.child(screen.findViewById(R.id.mainListView), R.id.member_name, name);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void longPress(ChatMainScreen screen, String name, String entry) throws Exception {
        ListView list = screen.findViewById(R.id.mainListView);
        View r = row(screen, name);
        list.getOnItemLongClickListener().onItemLongClick(list, r, list.getPositionForView(r), 0);
        ChatTestSupport.clickPopupItem(entry);
    }

    @Test
    public void chatListShowsLastMessagesBadgeAndTicksAndOpensTheConversation() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer writer = new ChatTestSupport.Peer(); ChatTestSupport.Peer reader = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(writer.userName, "Writer");
            MyContact readerContact = ChatTestSupport.addContact(reader.userName, "Reader");
            writer.send(me, System.currentTimeMillis(), 0, "are you there?", null);
            writer.next(27);
            MessagesHelper.getMessageInstance().sendPing(readerContact, reader.userName, "see you", 0, false, null, null, 0, 0, null, null, null, 0);
            long id = Long.parseLong(reader.nextText("see you").getStanzaId());
            reader.send(me, System.currentTimeMillis(), 27, "27", id);
            ChatTestSupport.await("delivered", ChatMessagingTest.status("SELECT status FROM user_messages WHERE messageID=" + id, 27));

            ChatMainScreen screen = openChatList();
            View w = row(screen, "Writer");
            assertEquals("are you there?", text(w, R.id.lastmsg));
            assertEquals(View.VISIBLE, w.findViewById(R.id.mainScrBadge).getVisibility());
            assertEquals("1", text(w, R.id.txtBadge));
            View r = row(screen, "Reader");
            assertEquals("see you", text(r, R.id.lastmsg));
            ImageView tick = r.findViewById(R.id.mainScrReadStatus);
            assertEquals(R.drawable.delivered_ping_11, Shadows.shadowOf(tick.getDrawable()).getCreatedFromResId());

            ListView list = screen.findViewById(R.id.mainListView);
            list.performItemClick(w, list.getPositionForView(w), 0);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SecondScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(writer.userName, next.getStringExtra("username"));
        }
    }

    @Test
    public void globalSearchByNameFindsThePeerAndATapOpensTheConversation() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            StringBuilder surname = new StringBuilder("Khan");   // a name of letters only, new to the directory
            for (char digit : peer.userName.toCharArray()) surname.append((char) ('a' + digit - '0'));
            AppTestState.accountOnServer(peer.userName, "Farah " + surname, "pw" + peer.userName);

            Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " farah " + surname.toString().toUpperCase());
            SearchContactsResults screen = Robolectric.buildActivity(SearchContactsResults.class, search).setup().visible().get();
            ListView list = screen.findViewById(R.id.searchContactsResultsList);
            ChatTestSupport.await("search results", () -> list.getAdapter().getCount() > 0);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Farah " + surname, ((RowItem) list.getAdapter().getItem(0)).member_name);

            list.performItemClick(null, 0, 0);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SecondScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(peer.userName, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void longPressMenuMutesBlocksRenamesLocksAndDeletesTheConversation() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            String[] who = {peer.userName};
            ChatTestSupport.addContact(peer.userName, peer.userName);
            peer.send(me, System.currentTimeMillis(), 0, "hello", null);
            peer.next(27);
            ChatMainScreen screen = openChatList();

            longPress(screen, peer.userName, "Mute");
            ChatTestSupport.answer(true);
            assertEquals(Long.valueOf(1), ChatTestSupport.queryLong("SELECT ismuted FROM ctsplatt WHERE username=?", who));

            longPress(screen, peer.userName, "Block");
            ChatTestSupport.answer(true);
            assertEquals(Long.valueOf(1), ChatTestSupport.queryLong("SELECT isblocked FROM myblockedcontacts WHERE username=?", who));
            longPress(screen, peer.userName, "Unblock");
            ChatTestSupport.answer(true);
            assertEquals(Long.valueOf(0), ChatTestSupport.queryLong("SELECT count(*) FROM myblockedcontacts WHERE username=? AND isblocked=1", who));

            longPress(screen, peer.userName, "Save contact");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.txtPrompt)).setText("Ravi");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ChatTestSupport.idle();
            assertEquals("Ravi", ChatTestSupport.queryString("SELECT membername FROM mycontacts WHERE username=?", who));

            longPress(screen, "Ravi", "Lock chat");
            assertEquals("no PIN, no lock", Long.valueOf(0), ChatTestSupport.queryLong("SELECT locked FROM mycontacts WHERE username=?", who));
            DbHelper.getDbHelperInstance().updateGdLockInfo(null, null, 4321);
            MessagesHelper.getMessageInstance().gdLock = 4321;
            longPress(screen, "Ravi", "Lock chat");
            ChatTestSupport.answer(true);
            // stored, then the row marked
            ChatTestSupport.await("locked", () -> Long.valueOf(1).equals(ChatTestSupport.queryLong("SELECT locked FROM mycontacts WHERE username=?", who))
                    && row(screen, "Ravi").findViewById(R.id.mainScrGdLock).getVisibility() == View.VISIBLE);
            assertEquals("<Locked>", text(row(screen, "Ravi"), R.id.lastmsg));

            longPress(screen, "Ravi", "Delete");
            ChatTestSupport.answer(true);
            ChatTestSupport.await("conversation deleted", () -> Long.valueOf(0).equals(
                    ChatTestSupport.queryLong("SELECT count(*) FROM user_messages WHERE username=?", who)) && row(screen, "Ravi") == null);
        }
    }
}
