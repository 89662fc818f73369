package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J27 joining a group from an invitation, J36 managing a group from its profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupManageTest {
    static final String KEY = "INVITE_KEY_PLACEHOLDER";

    static MultiUserChat room(ChatTestSupport.Peer peer, String group) {
        return MultiUserChatManager.getInstanceFor(peer.conn).getMultiUserChat(group + "@conference." + ChatTestSupport.DOMAIN);
    }

    /** A members-only persistent room created and owned by the peer, as the app creates groups. */
    static MultiUserChat peerCreatesGroup(ChatTestSupport.Peer owner, String group, String name) throws Exception {
        MultiUserChat muc = room(owner, group);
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

    static GroupMember member(String userName) {
        GroupMember m = new GroupMember();
        m.setUserName(userName);
        return m;
    }

    /** A new group "Hikers" made by the app with me as its admin and one member; one of my contacts. */
    static String hikersAdministeredBy(String me, String member) {
        String group = "5" + AppTestState.newUserName();
        GroupChatRoom created = new GroupChatRoom();
        created.setId(group);
        created.setDisplayName("Hikers");
        created.setAdmins(new ArrayList<GroupMember>(Collections.singletonList(member(me))));
        created.setMembers(new ArrayList<GroupMember>(Collections.singletonList(member(member))));
        assertTrue(XMPPConnHelper.getXmppConnInstance().createRoom(created));
        MessagesHelper.getMessageInstance().addContact(new MyContact(group, "Hikers", group + "@conference." + ChatTestSupport.DOMAIN, 2, 0, null, me, null, null, null));
        return group;
    }

    /** The group profile screen of the current group, once its member list is shown. */
    static GroupProfileScreen openGroupProfile(Intent intent, int members) throws Exception {
        // not made visible: its app-bar listener lays it out again on every frame
        GroupProfileScreen screen = Robolectric.buildActivity(GroupProfileScreen.class, intent).create().start().postCreate(null).resume().get();
        RecyclerView list = screen.findViewById(R.id.lst_grp_participants);
        ChatTestSupport.await(members + " members listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == members
                && screen.findViewById(R.id.grpProfileRemParti).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void tappingAnInvitationJoinsTheGroupAndSaysHello() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer owner = new ChatTestSupport.Peer()) {
            String group = "5" + AppTestState.newUserName();
            MultiUserChat room = peerCreatesGroup(owner, group, "Hikers");
            MyContact ownerContact = ChatTestSupport.addContact(owner.userName, "Owner");
            String invite = "You are invited to the group, Hikers.\nJust touch this message to join.\n\nNWRef:"
                    + Utils.encryptedValueWithUrlEncoding(KEY, me) + "##" + Utils.encryptedValueWithUrlEncoding(KEY, group);
            owner.send(me, System.currentTimeMillis(), 0, invite, null);
            owner.next(27);

            ChatConversationTest.tap(ChatMessagingTest.openConversation(ownerContact), invite);
            ChatTestSupport.answer(true);
            assertNotNull(owner.nextText("Hello, I have joined the group"));
            assertTrue(users(room.getMembers()).contains(me));
            assertEquals(Long.valueOf(2), ChatTestSupport.queryLong("SELECT contacttype FROM mycontacts WHERE username=?", group));
        }
    }

    @Test
    public void adminSharesTheLinkAddsRemovesAndRenames() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer member = new ChatTestSupport.Peer(); ChatTestSupport.Peer newcomer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(member.userName, "Member");
            ChatTestSupport.addContact(newcomer.userName, "Newcomer");
            String group = hikersAdministeredBy(me, member.userName);
            room(member, group).join(member.userName);
            MessagesHelper.getMessageInstance().setCurrentContactProfile(MessagesHelper.getMessageInstance().getContact(group));

            GroupProfileScreen screen = openGroupProfile(new Intent(), 2);
            assertNotNull(ChatTestSupport.child(screen.findViewById(R.id.lst_grp_participants), R.id.member_name, "Member"));
            assertEquals(Long.valueOf(2), ChatTestSupport.queryLong("SELECT count(*) FROM mygroupsmembers WHERE groupname=?", group));

            Shadows.shadowOf(screen).clickMenuItem(R.id.grpProfileShareInviteLnk);
            Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            Uri link = Uri.parse(text.substring(text.indexOf("https://")));
            assertEquals(group, Utils.decryptedValueWithUrlEncoding(KEY, Uri.encode(link.getQueryParameter("grpun"))));
            assertEquals("Hikers", Utils.decryptedValueWithUrlEncoding(KEY, Uri.encode(link.getQueryParameter("roomname"))));

            screen.findViewById(R.id.grpProfileAddParti).performClick();
            SelectContactsGridView picker = ChatConversationTest.picker(screen);
            assertEquals("addmember", picker.getIntent().getStringExtra("invokemode"));
            ChatTestSupport.await("existing member ticked", () -> Shadows.shadowOf(((ImageView) ChatTestSupport.child(picker.findViewById(R.id.contactList),
                    R.id.member_name, "Member").findViewById(R.id.imgSelInd)).getDrawable()).getCreatedFromResId() == R.drawable.ic_checked);
            ChatTestSupport.pickContactsAndSubmit(picker, "Newcomer");
            ChatTestSupport.answer(true);
            Message added = member.next(52);
            assertTrue(added.getBody(), added.getBody().contains(newcomer.userName));
            Intent[] next = new Intent[1];
            ChatTestSupport.await("profile reopened", () -> (next[0] = Shadows.shadowOf(picker).getNextStartedActivity()) != null);
            assertTrue(users(XMPPConnHelper.getXmppConnInstance().getMUC(group).getMembers()).contains(newcomer.userName));

            screen = openGroupProfile(next[0], 3);
            ChatTestSupport.child(screen.findViewById(R.id.lst_grp_participants), R.id.member_name, "Newcomer").findViewById(R.id.chkRemGrpParti).performClick();
            screen.findViewById(R.id.grpProfileRemParti).performClick();
            Message removed = member.next(53);
            assertTrue(removed.getBody(), removed.getBody().contains(newcomer.userName));
            ChatTestSupport.await("newcomer removed", () -> Long.valueOf(0).equals(ChatTestSupport.queryLong(
                    "SELECT count(*) FROM mygroupsmembers WHERE groupname=? AND username=?", group, newcomer.userName)));
            assertTrue(users(XMPPConnHelper.getXmppConnInstance().getMUC(group).getOutcasts()).contains(newcomer.userName));

            Shadows.shadowOf(screen).clickMenuItem(R.id.grpProfileScrEdit);
            ((EditText) screen.findViewById(R.id.txtGrpName)).setText("Hikers Club");
            screen.onBackPressed();
            ChatTestSupport.answer(true);
            assertEquals("Hikers Club", member.next(7).getBody());
            assertEquals("Hikers Club", ChatTestSupport.queryString("SELECT membername FROM mycontacts WHERE username=?", group));
        }
    }

    @Test
    public void theLinkSharedFromTheGroupProfileIntoAChatLetsTheReceiverJoin() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer friend = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(friend.userName, "Friend");
            String group = hikersAdministeredBy(me, AppTestState.newUserName());
            MessagesHelper.getMessageInstance().setCurrentContactProfile(MessagesHelper.getMessageInstance().getContact(group));
            GroupProfileScreen screen = openGroupProfile(new Intent(), 2);
            Shadows.shadowOf(screen).clickMenuItem(R.id.grpProfileShareInviteLnk);
            String text = ((Intent) Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                    .getStringExtra(Intent.EXTRA_TEXT);

            // NuWay picked in the chooser: the chat list gets the text and sends it to the friend
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            share.setClipData(ClipData.newPlainText(null, text));
            ChatMainScreen chats = Robolectric.buildActivity(ChatMainScreen.class, share).setup().get();
            ListView list = chats.findViewById(R.id.mainListView);
            ChatTestSupport.await("chat list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((RowItem) list.getAdapter().getItem(i)).user_name.equals(friend.userName)) list.performItemClick(null, i, i);
            chats.findViewById(R.id.fabSendToContacts).performClick();
            ChatTestSupport.answer(true);

            String invite = friend.next(0).getBody();
            assertTrue(invite, invite.startsWith("You are invited to the group, Hikers."));
            // the friend's tap on it joins with the reference after "NWRef:"
            assertTrue(Utils.joinGroupfromInvite(friend.userName, invite.substring(invite.indexOf("NWRef:") + 6)));
            assertTrue(users(XMPPConnHelper.getXmppConnInstance().getMUC(group).getMembers()).contains(friend.userName));
        }
    }

    @Test
    public void memberLeavesTheGroupWithAnExitMessage() throws Exception {
        String me = ChatTestSupport.loginMe();
        // the owner's user name holds mine, and I stay a plain member
        try (ChatTestSupport.Peer owner = new ChatTestSupport.Peer(me + "0", true)) {
            String group = "5" + AppTestState.newUserName();
            MultiUserChat room = peerCreatesGroup(owner, group, "Runners");
            room.grantMembership(me + "@" + ChatTestSupport.DOMAIN);
            room.invite(me + "@" + ChatTestSupport.DOMAIN, "join us");
            MessagesHelper helper = MessagesHelper.getMessageInstance();
            ChatTestSupport.await("joined on invitation", () -> XMPPConnHelper.getXmppConnInstance().getMUC(group) != null && helper.getContact(group) != null);
            helper.setCurrentContactProfile(helper.getContact(group));

            GroupProfileScreen screen = openGroupProfile(new Intent(), 2);
            assertEquals(screen.getString(R.string.group_profile_leave_grp), ((TextView) screen.findViewById(R.id.lblRemoveParti)).getText().toString());
            screen.findViewById(R.id.grpProfileRemParti).performClick();
            assertEquals(me, JivePropertiesManager.getProperty(owner.next(6), "USRLEFT"));
            ChatTestSupport.await("left", () -> XMPPConnHelper.getXmppConnInstance().getMUC(group) == null && screen.isFinishing());
        }
    }

    @Test
    public void anInvitationMeantForSomeoneElseJoinsNothing() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer owner = new ChatTestSupport.Peer()) {
            String group = "5" + AppTestState.newUserName();
            MultiUserChat room = peerCreatesGroup(owner, group, "Hikers");
            MyContact ownerContact = ChatTestSupport.addContact(owner.userName, "Owner");
            String invite = "You are invited to the group, Hikers.\nJust touch this message to join.\n\nNWRef:"
                    + Utils.encryptedValueWithUrlEncoding(KEY, owner.userName) + "##" + Utils.encryptedValueWithUrlEncoding(KEY, group);
            owner.send(me, System.currentTimeMillis(), 0, invite, null);
            owner.next(27);

            ChatConversationTest.tap(ChatMessagingTest.openConversation(ownerContact), invite);
            ChatTestSupport.answer(true);
            ChatTestSupport.await("refusal shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sorry, error while joining"));
            Thread.sleep(1000); // the joining thread has nothing more to do
            assertTrue(!users(room.getMembers()).contains(me));
            assertEquals(null, MessagesHelper.getMessageInstance().getContact(group));
            assertEquals(Long.valueOf(0), ChatTestSupport.queryLong("SELECT count(*) FROM user_messages WHERE username=?", group));
        }
    }
}
