package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J35: create a group from the two creation screens; the invited member joins, reads and posts. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest {

    @Test
    public void createdGroupInvitesTheMemberAndCarriesPostsBothWays() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, "Peer");
            final BlockingQueue<MultiUserChat> invites = new LinkedBlockingQueue<MultiUserChat>();
            MultiUserChatManager.getInstanceFor(peer.conn).addInvitationListener(new InvitationListener() {
                @Override
                public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
                                               String password, Message message) {
                    invites.add(room);
                }
            });

            Group_Creation_Scr_One first = Robolectric.buildActivity(Group_Creation_Scr_One.class).setup().get();
            ((EditText) first.findViewById(R.id.grpName)).setText("Team");
            first.findViewById(R.id.grpNext).performClick();
            Intent next = Shadows.shadowOf(first).getNextStartedActivity();
            SelectContactsGridView picker = Robolectric.buildActivity(SelectContactsGridView.class, next).setup().visible().get();
            RecyclerView grid = picker.findViewById(R.id.contactList);
            grid.measure(1000, 1000);
            grid.layout(0, 0, 1000, 1000);
            grid.getChildAt(0).findViewById(R.id.clickable).performClick();
            Shadows.shadowOf(picker).clickMenuItem(R.id.submit);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actionRight).performClick();

            MultiUserChat muc = null;
            for (int i = 0; i < 150 && muc == null; i++) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                muc = invites.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull("invitation", muc);
            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(20);
            muc.join(peer.userName, null, history, 10000);
            final Message created = peer.next(51);
            final String room = created.getFrom().split("@")[0];
            assertEquals(peer.userName, created.getBody());
            assertEquals(me, JivePropertiesManager.getProperty(created, "GRPSUN"));
            assertEquals(Long.valueOf(2), ChatTestSupport.queryLong("SELECT contacttype FROM mycontacts WHERE username=?", room));

            Message post = muc.createMessage();
            final long id = System.currentTimeMillis();
            post.setStanzaId(String.valueOf(id));
            post.setBody("hello team");
            JivePropertiesManager.addProperty(post, "MTP", "0");
            JivePropertiesManager.addProperty(post, "MID", String.valueOf(id));
            JivePropertiesManager.addProperty(post, "IDORG", id);
            JivePropertiesManager.addProperty(post, "GRPSUN", peer.userName);
            JivePropertiesManager.addProperty(post, "SNPUB", "Peer");
            muc.sendMessage(post);
            ChatTestSupport.await("group post stored", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "hello team".equals(ChatTestSupport.queryString(
                            "SELECT message FROM user_messages WHERE username=? AND msgdirection=0 AND grpPingSenderUserName=?", room, peer.userName));
                }
            });

            MyContact group = MessagesHelper.getMessageInstance().getContact(room);
            SecondScreen screen = ChatMessagingTest.openConversation(group);
            ((EditText) screen.findViewById(R.id.chatText)).setText("hi all");
            screen.findViewById(R.id.Send).performClick();
            Message mine = peer.next(0);
            while (!"hi all".equals(mine.getBody())) mine = peer.next(0);
            assertEquals(room, mine.getFrom().split("@")[0]);
            assertNotNull(JivePropertiesManager.getProperty(mine, "SNPUB"));
        }
    }
}
