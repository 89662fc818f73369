package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J27 joining a group from an invitation, J36 managing a group from its profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupManageTest {

    /** A members-only persistent room created and owned by the peer, as the app creates groups. */
    static MultiUserChat peerCreatesGroup(ChatTestSupport.Peer owner, String group, String name) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(owner.conn).getMultiUserChat(group + "@conference." + ChatTestSupport.DOMAIN);
        muc.create(owner.userName);
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_membersonly", true);
        muc.sendConfigurationForm(form);
        return muc;
    }

    static List<String> users(List<Affiliate> affiliates) {
        List<String> out = new ArrayList<String>();
        for (Affiliate a : affiliates) out.add(a.getJid().split("@")[0]);
        return out;
    }

    @Test
    public void tappingAnInvitationJoinsTheGroupAndSaysHello() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer owner = new ChatTestSupport.Peer()) {
            String group = "5" + ChatTestSupport.newUserName();
            MultiUserChat room = peerCreatesGroup(owner, group, "Hikers");
            MyContact ownerContact = ChatTestSupport.addContact(owner.userName, "Owner");
            String ref = Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", me) + "##"
                    + Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", group);
            final String invite = "You are invited to the group, Hikers.\nJust touch this message to join.\n\nNWRef:" + ref;
            owner.send(me, System.currentTimeMillis(), 0, invite, null);
            owner.next(27);

            SecondScreen screen = ChatMessagingTest.openConversation(ownerContact);
            ChatConversationTest.tap(screen, invite);
            ChatConversationTest.yes();
            assertNotNull(ChatConversationTest.nextText(owner, "Hello, I have joined the group"));
            assertTrue(users(room.getMembers()).contains(me));
            assertEquals(Long.valueOf(2), ChatTestSupport.queryLong("SELECT contacttype FROM mycontacts WHERE username=?", group));
        }
    }
}
