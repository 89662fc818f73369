package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Conversation jobs: J16 reply, J17 forward, J19 sticky note, J24 manage messages, J29 new message to several. */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row with this text and ticks it, as the selection mode starts. */
    static void select(SecondScreen screen, final String text) throws Exception {
        final ListView list = screen.findViewById(R.id.convView);
        ChatTestSupport.await("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(list, text) >= 0;
            }
        });
        int pos = position(list, text);
        screen.onLongClick(pos);
        list.setItemChecked(pos, true);
        idle();
    }

    /** Taps the row with this text. */
    static void tap(SecondScreen screen, final String text) throws Exception {
        final ListView list = screen.findViewById(R.id.convView);
        ChatTestSupport.await("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(list, text) >= 0;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        int pos = position(list, text);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        idle();
    }

    static int position(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ConvRowItem) list.getAdapter().getItem(i)).message)) return i;
        }
        return -1;
    }

    /** Taps a selection-mode action: on the bar, or else in its overflow menu. */
    static void action(SecondScreen screen, int id, String title) throws Exception {
        View decor = screen.getWindow().getDecorView();
        View button = decor.findViewById(id);
        if (button != null) {
            button.performClick();
        } else {
            ArrayList<View> more = new ArrayList<View>();
            decor.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            more.get(0).performClick();
            ChatTestSupport.clickPopupItem(title);
        }
        idle();
    }

    static void yes() {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actionRight).performClick();
        idle();
    }

    static void no() {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actionLeft).performClick();
        idle();
    }

    static void type(SecondScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.chatText)).setText(text);
        screen.findViewById(R.id.Send).performClick();
        idle();
    }

    static Message nextText(ChatTestSupport.Peer peer, String body) throws Exception {
        Message m = peer.next(0);
        while (!body.equals(m.getBody())) m = peer.next(0);
        return m;
    }

    @Test
    public void replyCarriesTheQuotedMessageBothWays() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            peer.send(me, System.currentTimeMillis(), 0, "lunch at one?", null);
            peer.next(27);
            SecondScreen screen = ChatMessagingTest.openConversation(contact);

            select(screen, "lunch at one?");
            action(screen, R.id.item_reply, "Reply");
            assertEquals(View.VISIBLE, screen.findViewById(R.id.replyToTextSection).getVisibility());
            assertEquals("lunch at one?", ((TextView) screen.findViewById(R.id.txtMsgBeingRespondedTo)).getText().toString());
            type(screen, "yes, see you");

            Message reply = nextText(peer, "yes, see you");
            assertEquals(peer.userName, JivePropertiesManager.getProperty(reply, "rwho"));
            assertEquals(me, JivePropertiesManager.getProperty(reply, "rby"));
            assertEquals("lunch at one?", JivePropertiesManager.getProperty(reply, "rmsg"));
            assertEquals(Integer.valueOf(0), JivePropertiesManager.getProperty(reply, "rtyp"));
            assertNotNull(JivePropertiesManager.getProperty(reply, "rat"));

            final long id = System.currentTimeMillis();
            peer.send(me, id, 0, "great", null, "rwho", me, "rby", peer.userName, "rat", "01-02-2024 13-00-00",
                    "rtyp", Integer.valueOf(0), "rmsg", "yes, see you");
            final ListView list = screen.findViewById(R.id.convView);
            ChatTestSupport.await("reply shown", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return position(list, "great") >= 0;
                }
            });
            assertEquals(me, ChatTestSupport.queryString("SELECT replyto FROM user_messages WHERE msgIdFromOrigin=" + id));
            ConvRowItem shown = (ConvRowItem) list.getAdapter().getItem(position(list, "great"));
            View bubble = list.getAdapter().getView(position(list, "great"), null, list);
            assertEquals("yes, see you", ((TextView) bubble.findViewById(R.id.txtMsgBeingRespondedTo)).getText().toString());
            assertEquals(peer.userName, shown.msgRepliedBy);
        }
    }

    @Test
    public void messageInfoShowsTheDeliveryTimeThenCopyAndDelete() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            SecondScreen screen = ChatMessagingTest.openConversation(contact);
            type(screen, "keep this");
            final long id = Long.parseLong(nextText(peer, "keep this").getStanzaId());
            final String sql = "SELECT status FROM user_messages WHERE messageID=" + id;
            ChatTestSupport.await("sent", ChatMessagingTest.status(sql, 23));
            peer.send(me, System.currentTimeMillis(), 27, "27", id);
            ChatTestSupport.await("delivered", ChatMessagingTest.status(sql, 27));
            Long deliveredAt = ChatTestSupport.queryLong("SELECT senttime FROM msgs_dlvry_time WHERE messageID=" + id);
            assertNotNull("delivery time stored", deliveredAt);

            select(screen, "keep this");
            action(screen, R.id.item_info, "Info");
            Intent info = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(ShowToolTip.class.getName(), info.getComponent().getClassName());
            assertEquals("Delivered @\n" + Utils.DateTimeToString(new java.util.Date(deliveredAt), "dd-MMM-yyyy HH:mm"),
                    info.getStringExtra("freetext"));

            select(screen, "keep this");
            action(screen, R.id.item_copytext, "Copy");
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            select(screen, "keep this");
            action(screen, R.id.item_delete, "Delete");
            yes();
            ChatTestSupport.await("deleted", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ChatTestSupport.queryLong("SELECT messageID FROM user_messages WHERE messageID=" + id) == null;
                }
            });
            assertEquals(-1, position((ListView) screen.findViewById(R.id.convView), "keep this"));
        }
    }

    /** The contact picker this screen opened (its extras as the app built them). */
    static SelectContactsGridView picker(android.app.Activity from) throws Exception {
        idle();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(SelectContactsGridView.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SelectContactsGridView.class, next).setup().visible().get();
    }

    @Test
    public void forwardTellsTheSenderOnlyWhenAskedTo() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer author = new ChatTestSupport.Peer(); ChatTestSupport.Peer friend = new ChatTestSupport.Peer()) {
            MyContact authorContact = ChatTestSupport.addContact(author.userName, "Author");
            ChatTestSupport.addContact(friend.userName, "Friend");
            author.send(me, System.currentTimeMillis(), 0, "meet at five", null);
            author.next(27);
            Constants.showBubbleFwd = false;

            SecondScreen screen = ChatMessagingTest.openConversation(authorContact);
            select(screen, "meet at five");
            action(screen, R.id.item_forward, "Forward");
            yes();
            SelectContactsGridView picker = picker(screen);
            assertEquals(3, picker.getIntent().getIntExtra("src", 0));
            ChatTestSupport.pickContactsAndSubmit(picker, "Friend");
            Message credited = nextText(friend, "meet at five");
            assertEquals(author.userName, JivePropertiesManager.getProperty(credited, "by"));
            assertNotNull(JivePropertiesManager.getProperty(credited, "at"));

            screen = ChatMessagingTest.openConversation(authorContact);
            select(screen, "meet at five");
            action(screen, R.id.item_forward, "Forward");
            no();
            ChatTestSupport.pickContactsAndSubmit(picker(screen), "Friend");
            Message anonymous = nextText(friend, "meet at five");
            while (anonymous.getStanzaId().equals(credited.getStanzaId())) anonymous = nextText(friend, "meet at five"); // a resend until delivered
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
            final ListView drawer = main.findViewById(R.id.drawer_list);
            ChatTestSupport.await("drawer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return drawer.getAdapter() != null && drawer.getOnItemClickListener() != null;
                }
            });
            assertEquals("Write a Ping", ((MainScrMenuRowItem) drawer.getAdapter().getItem(0)).getMenuText());
            drawer.performItemClick(null, 0, 0);
            final Intent[] started = new Intent[1];
            ChatTestSupport.await("new message screen", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    return started[0] != null;
                }
            });
            assertEquals(1, started[0].getIntExtra("mode", 0));
            SecondScreen screen = Robolectric.buildActivity(SecondScreen.class, started[0]).setup().get();
            type(screen, "party on friday");
            ChatTestSupport.pickContactsAndSubmit(picker(screen), "First", "Second");
            assertNotNull(nextText(first, "party on friday"));
            assertNotNull(nextText(second, "party on friday"));
        }
    }

    @Test
    public void stickyNoteGoesOutAsType93AndAReceivedOneIsPinnedUntilClosed() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            final MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            SendSticker sticker = Robolectric.buildActivity(SendSticker.class,
                    new Intent().putExtra("username", peer.userName)).setup().get();
            ((EditText) sticker.findViewById(R.id.txtSticker)).setText("call mum");
            sticker.findViewById(R.id.btnSend).performClick();
            assertTrue(sticker.isFinishing());
            assertEquals("call mum", peer.next(93).getBody());

            final long id = System.currentTimeMillis();
            peer.send(me, id, 93, "buy milk", null);
            ChatTestSupport.await("note stored", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return DbHelper.getDbHelperInstance().getSticker(contact.userName).endsWith(":::buy milk");
                }
            });
            final SecondScreen screen = ChatMessagingTest.openConversation(contact);
            ChatTestSupport.await("note pinned", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.findViewById(R.id.lytPostItNote).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("buy milk", ((TextView) screen.findViewById(R.id.lblPostItNote)).getText().toString());

            screen.findViewById(R.id.imgCloseView).performClick();
            yes();
            assertEquals(View.GONE, screen.findViewById(R.id.lytPostItNote).getVisibility());
            assertEquals("", DbHelper.getDbHelperInstance().getSticker(contact.userName));
        }
    }
}
