package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Jobs that rest on XMPPConnHelper: login, device check, block list, vCard, liveness check. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

    @Test
    public void anotherDeviceIdIsNotAuthorisedForTheAccount() throws Exception {
        String me = ChatTestSupport.loginMe();
        XMPPConnHelper helper = XMPPConnHelper.getXmppConnInstance();
        assertTrue(helper.isAuthorisedDevice);
        helper.disconnectChatServer();
        helper.setConnChkAsInvalidated();
        MessagesHelper.getMessageInstance().getMyProfile().password = "someOtherDevice";

        assertFalse(helper.LoginToChatServer(me));
        assertFalse(helper.isAuthorisedDevice);
    }

    @Test
    public void livenessCheckKeepsTheConnection() throws Exception {
        ChatTestSupport.loginMe();
        XMPPConnection before = XMPPConnHelper.getXmppConnInstance().getConnection();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putBoolean("nwsts", true).putLong("prsnt", 1L).commit();
        Utils.AppIsOnline = true;

        ConnChkRun.runConnectionCheck();

        assertTrue(Utils.AppIsOnline);
        assertSame(before, XMPPConnHelper.getXmppConnInstance().getConnection());
        assertTrue(before.isAuthenticated());
        assertTrue("probe answered", sp.getLong("nwvalid", 0) > 0);
    }

    @Test
    public void blockedUserCannotReachMeUntilUnblocked() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, "Peer");
            XMPPConnHelper helper = XMPPConnHelper.getXmppConnInstance();
            assertTrue(helper.blockUser(peer.userName));
            assertEquals(Long.valueOf(1), ChatTestSupport.queryLong(
                    "SELECT isblocked FROM myblockedcontacts WHERE username=?", peer.userName));
            assertTrue(MessagesHelper.getMessageInstance().getContact(peer.userName).isBlocked);

            final long blockedId = System.currentTimeMillis();
            peer.send(me, blockedId, 0, "let me in", null);
            Thread.sleep(1500);
            assertNull(ChatTestSupport.queryString("SELECT message FROM user_messages WHERE msgIdFromOrigin=" + blockedId));

            assertTrue(helper.unBlockUser(peer.userName));
            assertNull(ChatTestSupport.queryLong("SELECT isblocked FROM myblockedcontacts WHERE username=? AND isblocked=1", peer.userName));
            final long id = blockedId + 1;
            peer.send(me, id, 0, "now?", null);
            ChatTestSupport.await("message after unblock", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "now?".equals(ChatTestSupport.queryString("SELECT message FROM user_messages WHERE msgIdFromOrigin=" + id));
                }
            });
        }
    }

    @Test
    public void readsAnotherUsersPictureIdFromTheVCard() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            VCard card = new VCard();
            card.setNickName("Peer");
            card.setField("ProfilePicID", "7");
            VCardManager.getInstanceFor(peer.conn).saveVCard(card);

            VCard read = XMPPConnHelper.getXmppConnInstance().getUserVCard(peer.userName + "@of.chatservice.example");
            assertEquals("7", read.getField("ProfilePicID"));
        }
    }
}
