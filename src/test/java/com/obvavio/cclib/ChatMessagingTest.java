package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** J14/J15: a text goes out from the conversation screen and its ticks follow the peer's receipts. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagingTest {

    static SecondScreen openConversation(MyContact contact) {
        MessagesHelper.getMessageInstance().setCurrentContactProfile(contact);
        MessagesHelper.getMessageInstance().getCurrentConversation(contact.userName);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastactivity", SecondScreen.class.getName()).commit();
        return Robolectric.buildActivity(SecondScreen.class).setup().get();
    }

    @Test
    public void sentTextMovesFromSentToDeliveredToRead() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            SecondScreen screen = openConversation(contact);
            ((EditText) screen.findViewById(R.id.chatText)).setText("hello peer");
            screen.findViewById(R.id.Send).performClick();

            Message got = peer.next(0);
            assertEquals("hello peer", got.getBody());
            assertEquals(me, got.getFrom().split("@")[0]);
            final long id = Long.parseLong(got.getStanzaId());
            final String sql = "SELECT status FROM user_messages WHERE messageID=" + id;
            ChatTestSupport.await("sent (23)", status(sql, 23));

            peer.send(me, System.currentTimeMillis(), 27, "27", id);
            ChatTestSupport.await("delivered (27)", status(sql, 27));
            assertEquals(Long.valueOf(id), (Long) JivePropertiesManager.getProperty(peer.next(28), "IDORG"));

            peer.send(me, System.currentTimeMillis(), 34, "34", id);
            ChatTestSupport.await("read (34)", status(sql, 34));
            assertNotNull(peer.next(35));
        }
    }

    @Test
    public void receivedTextIsStoredAcknowledgedAndMarkedReadWhenOpened() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            final long id = System.currentTimeMillis();
            peer.send(me, id, 0, "hi there", null);

            assertEquals(Long.valueOf(id), (Long) JivePropertiesManager.getProperty(peer.next(27), "IDORG"));
            peer.send(me, System.currentTimeMillis(), 28, "28", id);
            final String sql = "SELECT message FROM user_messages WHERE username=? AND msgdirection=0 AND msgIdFromOrigin=" + id;
            assertEquals("hi there", ChatTestSupport.queryString(sql, peer.userName));

            openConversation(contact);
            assertEquals(Long.valueOf(id), (Long) JivePropertiesManager.getProperty(peer.next(34), "IDORG"));
        }
    }

    @Test
    public void unreadMessageIsRecalledFromTheConversation() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            MyContact contact = ChatTestSupport.addContact(peer.userName, "Peer");
            SecondScreen screen = openConversation(contact);
            ((EditText) screen.findViewById(R.id.chatText)).setText("oops");
            screen.findViewById(R.id.Send).performClick();
            final long id = Long.parseLong(peer.next(0).getStanzaId());
            final String sql = "SELECT status FROM user_messages WHERE messageID=" + id;
            ChatTestSupport.await("sent (23)", status(sql, 23));

            ListView list = screen.findViewById(R.id.convView);
            int pos = list.getCount() - 1;
            screen.onLongClick(pos);
            list.setItemChecked(pos, true);
            View recall = screen.getWindow().getDecorView().findViewById(R.id.item_recall);
            assertNotNull("recall action shown", recall);
            recall.performClick();

            Message req = peer.next(40);
            assertEquals("rc:#:" + id, req.getBody());
            assertEquals(Long.valueOf(id), (Long) JivePropertiesManager.getProperty(req, "IDORG"));
            ChatTestSupport.await("recall requested (39)", status(sql, 39));

            peer.send(me, System.currentTimeMillis(), 41, "false", id);
            ChatTestSupport.await("recalled (41)", status(sql, 41));
            assertNotNull(peer.next(42));
        }
    }

    @Test
    public void peersRecallOfAnUnreadMessageRemovesItHere() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, "Peer");
            final long id = System.currentTimeMillis();
            peer.send(me, id, 0, "take back", null);
            peer.next(27);
            Message recall = peer.send(me, id + 1, 40, "rc:#:" + id, id);
            assertEquals(Long.valueOf(id), (Long) JivePropertiesManager.getProperty(peer.next(41), "IDORG"));
            ChatTestSupport.await("message gone", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !"take back".equals(ChatTestSupport.queryString(
                            "SELECT message FROM user_messages WHERE msgdirection=0 AND msgIdFromOrigin=" + id));
                }
            });

            // sent while I am offline, a text and its recall arrive together: handled in that order
            XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
            XMPPConnHelper.getXmppConnInstance().setConnChkAsInvalidated();
            ChatTestSupport.await("offline on the chat server", () -> "[]".equals(ChatTestSupport.chatServer("user_resources", me)));
            final long offline = id + 2;
            peer.send(me, offline, 0, "said too soon", null);
            peer.send(me, offline + 1, 40, "rc:#:" + offline, offline);
            ChatTestSupport.await("both kept for me", () -> "{\"value\":2}".equals(ChatTestSupport.chatServer("get_offline_count", me)));
            assertTrue(XMPPConnHelper.getXmppConnInstance().LoginToChatServer(me));
            receipt(peer, 27, offline);   // the text is stored
            receipt(peer, 41, offline);   // then its recall handled
            assertFalse("said too soon".equals(ChatTestSupport.queryString(
                    "SELECT message FROM user_messages WHERE msgdirection=0 AND msgIdFromOrigin=" + offline)));
        }
    }

    /** The peer's next receipt of this type for that message (receipts of earlier ones may be sent again). */
    private static Message receipt(ChatTestSupport.Peer peer, int type, long id) throws Exception {
        Message m = peer.next(type);
        while (!Long.valueOf(id).equals(JivePropertiesManager.getProperty(m, "IDORG"))) m = peer.next(type);
        return m;
    }

    static Callable<Boolean> status(final String sql, final long want) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Long s = ChatTestSupport.queryLong(sql);
                return s != null && s == want;
            }
        };
    }
}
