package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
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
    public void aPictureOneUserSetsIsShownAtTheirContactsSideAndOpensTheProfile() throws Exception {
        String lata = ChatTestSupport.loginMe();
        assertTrue(Utils.updateProfilePic(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));

        ChatTestSupport.loginMe();   // Kabir, on his phone, finds her by her number, as a new phone contact does
        List<MyContact> found = Utils.searchGlobalContacts("Phone", lata, "91-" + lata, false);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).profilePicID);
        assertNotNull("her picture", found.get(0).profile_pic);
        MessagesHelper.getMessageInstance().addContact(found.get(0));

        ContactsMain contacts = Robolectric.buildActivity(ContactsMain.class).setup().visible().get();
        RecyclerView grid = ChatTestSupport.laidOut((RecyclerView) contacts.findViewById(R.id.mainContactsListView));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_pic).performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactProfileScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(lata, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
    }
}
