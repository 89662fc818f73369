package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Date;

/** Conversation jobs: J16 reply, J17 forward, J19 sticky note, J24 manage messages, J29 new message to several. */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {

    static int position(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ConvRowItem) list.getAdapter().getItem(i)).message)) return i;
        }
        return -1;
    }

    static ListView conversationWith(SecondScreen screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.convView);
        ChatTestSupport.await("row " + text, () -> position(list, text) >= 0);
        return list;
    }

    /** Long-presses the row with this text and ticks it, then taps the action (on the bar, or in its overflow menu). */
    static void act(SecondScreen screen, String text, int action, String title) throws Exception {
        ListView list = conversationWith(screen, text);
        int pos = position(list, text);
        screen.onLongClick(pos);
        list.setItemChecked(pos, true);
        ChatTestSupport.idle();
        View decor = screen.getWindow().getDecorView();
        if (decor.findViewById(action) != null) {
            decor.findViewById(action).performClick();
        } else {
            ArrayList<View> more = new ArrayList<View>();
            decor.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            more.get(0).performClick();
            ChatTestSupport.clickPopupItem(title);
        }
        ChatTestSupport.idle();
    }

    /** Taps the row with this text. */
    static void tap(SecondScreen screen, String text) throws Exception {
        ListView list = ChatTestSupport.laidOut(conversationWith(screen, text));
        int pos = position(list, text);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        ChatTestSupport.idle();
    }

    static void type(SecondScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.chatText)).setText(text);
        screen.findViewById(R.id.Send).performClick();
        ChatTestSupport.idle();
    }

    /** The contact picker this screen opened, built from the app's own intent. */
    static SelectContactsGridView picker(Activity from) {
        ChatTestSupport.idle();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(SelectContactsGridView.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SelectContactsGridView.class, next).setup().visible().get();
    }

    @Test
    public void replyCarriesTheQuotedMessageBothWays() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            peer.send(me, System.currentTimeMillis(), 0, "lunch at one?", null);
            peer.next(27);
            SecondScreen screen = ChatMessagingTest.openConversation(contact);

            act(screen, "lunch at one?", R.id.item_reply, "Reply");
            assertEquals(View.VISIBLE, screen.findViewById(R.id.replyToTextSection).getVisibility());
            assertEquals("lunch at one?", ((TextView) screen.findViewById(R.id.txtMsgBeingRespondedTo)).getText().toString());
            type(screen, "yes, see you");
            Message reply = peer.nextText("yes, see you");
            assertEquals(peer.userName, JivePropertiesManager.getProperty(reply, "rwho"));
            assertEquals(me, JivePropertiesManager.getProperty(reply, "rby"));
            assertEquals("lunch at one?", JivePropertiesManager.getProperty(reply, "rmsg"));
            assertEquals(Integer.valueOf(0), JivePropertiesManager.getProperty(reply, "rtyp"));
            assertNotNull(JivePropertiesManager.getProperty(reply, "rat"));

            long id = System.currentTimeMillis();
            peer.send(me, id, 0, "great", null, "rwho", me, "rby", peer.userName, "rat", "01-02-2024 13-00-00",
                    "rtyp", Integer.valueOf(0), "rmsg", "yes, see you");
            ListView list = conversationWith(screen, "great");
            assertEquals(me, ChatTestSupport.queryString("SELECT replyto FROM user_messages WHERE msgIdFromOrigin=" + id));
            View bubble = list.getAdapter().getView(position(list, "great"), null, list);
            assertEquals("yes, see you", ((TextView) bubble.findViewById(R.id.txtMsgBeingRespondedTo)).getText().toString());
        }
    }

    @Test
    public void messageInfoShowsTheDeliveryTimeThenCopyAndDelete() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            SecondScreen screen = ChatMessagingTest.openConversation(ChatTestSupport.addContact(peer.userName, "Peer"));
            type(screen, "keep this");
            long id = Long.parseLong(peer.nextText("keep this").getStanzaId());
            String sql = "SELECT status FROM user_messages WHERE messageID=" + id;
            ChatTestSupport.await("sent", ChatMessagingTest.status(sql, 23));
            peer.send(me, System.currentTimeMillis(), 27, "27", id);
            String sentTime = "SELECT senttime FROM msgs_dlvry_time WHERE messageID=" + id;   // kept after the status
            ChatTestSupport.await("delivered", () -> ChatMessagingTest.status(sql, 27).call() && ChatTestSupport.queryLong(sentTime) != null);
            Long deliveredAt = ChatTestSupport.queryLong(sentTime);

            act(screen, "keep this", R.id.item_info, "Info");
            Intent info = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(ShowToolTip.class.getName(), info.getComponent().getClassName());
            assertEquals("Delivered @\n" + Utils.DateTimeToString(new Date(deliveredAt), "dd-MMM-yyyy HH:mm"), info.getStringExtra("freetext"));

            act(screen, "keep this", R.id.item_copytext, "Copy");
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            act(screen, "keep this", R.id.item_delete, "Delete");
            ChatTestSupport.answer(true);
            ChatTestSupport.await("deleted", () -> ChatTestSupport.queryLong("SELECT messageID FROM user_messages WHERE messageID=" + id) == null);
            assertEquals(-1, position((ListView) screen.findViewById(R.id.convView), "keep this"));
        }
    }

    @Test
    public void forwardTellsTheSenderOnlyWhenAskedTo() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer author = new ChatTestSupport.Peer(); ChatTestSupport.Peer friend = new ChatTestSupport.Peer()) {
            MyContact authorContact = ChatTestSupport.addContact(author.userName, "Author");
            ChatTestSupport.addContact(friend.userName, "Friend");
            author.send(me, System.currentTimeMillis(), 0, "meet at five", null);
            author.next(27);
            Constants.showBubbleFwd = false; // the one-time tip was seen

            SecondScreen screen = ChatMessagingTest.openConversation(authorContact);
            act(screen, "meet at five", R.id.item_forward, "Forward");
            ChatTestSupport.answer(true);
            SelectContactsGridView picker = picker(screen);
            assertEquals(3, picker.getIntent().getIntExtra("src", 0));
            ChatTestSupport.pickContactsAndSubmit(picker, "Friend");
            Message credited = friend.nextText("meet at five");
            assertEquals(author.userName, JivePropertiesManager.getProperty(credited, "by"));
            assertNotNull(JivePropertiesManager.getProperty(credited, "at"));

            screen = ChatMessagingTest.openConversation(authorContact);
            act(screen, "meet at five", R.id.item_forward, "Forward");
            ChatTestSupport.answer(false);
            ChatTestSupport.pickContactsAndSubmit(picker(screen), "Friend");
            Message anonymous = friend.nextText("meet at five");
            while (anonymous.getStanzaId().equals(credited.getStanzaId())) anonymous = friend.nextText("meet at five"); // resent until delivered
            assertNull(JivePropertiesManager.getProperty(anonymous, "by"));
        }
    }

    @Test
    public void newMessageFromTheDrawerGoesToEachPickedContact() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer first = new ChatTestSupport.Peer(); ChatTestSupport.Peer second = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(first.userName, "First");
            ChatTestSupport.addContact(second.userName, "Second");
            Utils.IsAppBootUpSuccess = false;
            ChatMainScreen main = Robolectric.buildActivity(ChatMainScreen.class).setup().visible().get();
            ListView drawer = main.findViewById(R.id.drawer_list);
            ChatTestSupport.await("drawer", () -> drawer.getAdapter() != null && drawer.getOnItemClickListener() != null);
            assertEquals("Write a Ping", ((MainScrMenuRowItem) drawer.getAdapter().getItem(0)).getMenuText());
            drawer.performItemClick(null, 0, 0);
            Intent[] started = new Intent[1];
            ChatTestSupport.await("new message screen",
                    () -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals(1, started[0].getIntExtra("mode", 0));

            SecondScreen screen = Robolectric.buildActivity(SecondScreen.class, started[0]).setup().get();
            type(screen, "party on friday");
            ChatTestSupport.pickContactsAndSubmit(picker(screen), "First", "Second");
            assertNotNull(first.nextText("party on friday"));
            assertNotNull(second.nextText("party on friday"));
        }
    }

    @Test
    public void stickyNoteGoesOutAsType93AndAReceivedOneIsPinnedUntilClosed() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            SendSticker sticker = Robolectric.buildActivity(SendSticker.class, new Intent().putExtra("username", peer.userName)).setup().get();
            ((EditText) sticker.findViewById(R.id.txtSticker)).setText("call mum");
            sticker.findViewById(R.id.btnSend).performClick();
            assertTrue(sticker.isFinishing());
            assertEquals("call mum", peer.next(93).getBody());

            peer.send(me, System.currentTimeMillis(), 93, "buy milk", null);
            ChatTestSupport.await("note stored", () -> DbHelper.getDbHelperInstance().getSticker(contact.userName).endsWith(":::buy milk"));
            SecondScreen screen = ChatMessagingTest.openConversation(contact);
            ChatTestSupport.await("note pinned", () -> screen.findViewById(R.id.lytPostItNote).getVisibility() == View.VISIBLE);
            assertEquals("buy milk", ((TextView) screen.findViewById(R.id.lblPostItNote)).getText().toString());

            screen.findViewById(R.id.imgCloseView).performClick();
            ChatTestSupport.answer(true);
            assertEquals(View.GONE, screen.findViewById(R.id.lytPostItNote).getVisibility());
            assertEquals("", DbHelper.getDbHelperInstance().getSticker(contact.userName));
        }
    }
}
