package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.widget.EditText;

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
