package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.packet.Message;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    /** The group profile screen of the current group, once its member list is shown. */
    static GroupProfileScreen openGroupProfile(Intent intent, final int members) throws Exception {
        final GroupProfileScreen screen = Robolectric.buildActivity(GroupProfileScreen.class, intent).create().start().postCreate(null).resume().get(); // not visible: its app-bar listener relayouts on every frame
        final RecyclerView list = screen.findViewById(R.id.lst_grp_participants);
        ChatTestSupport.await(members + " members listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == members
                        && screen.findViewById(R.id.grpProfileRemParti).getVisibility() == View.VISIBLE;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return screen;
    }

    static View memberRow(GroupProfileScreen screen, String name) {
        RecyclerView list = screen.findViewById(R.id.lst_grp_participants);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void adminSharesTheLinkAddsRemovesAndRenames() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer member = new ChatTestSupport.Peer(); ChatTestSupport.Peer newcomer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(member.userName, "Member");
            ChatTestSupport.addContact(newcomer.userName, "Newcomer");
            final String group = "5" + ChatTestSupport.newUserName();
            GroupChatRoom room = new GroupChatRoom();
            room.setId(group);
            room.setDisplayName("Hikers");
            room.setPersistent(true);
            room.setPublic(true);
            GroupMember admin = new GroupMember();
            admin.setUserName(me);
            room.setAdmins(new ArrayList<GroupMember>(java.util.Collections.singletonList(admin)));
            GroupMember m = new GroupMember();
            m.setUserName(member.userName);
            room.setMembers(new ArrayList<GroupMember>(java.util.Collections.singletonList(m)));
            assertTrue(XMPPConnHelper.getXmppConnInstance().createRoom(room));
            MyContact groupContact = new MyContact(group, "Hikers", group + "@conference." + ChatTestSupport.DOMAIN, 2, 0, null, me, null, null, null);
            MessagesHelper.getMessageInstance().addContact(groupContact);
            MultiUserChat memberRoom = MultiUserChatManager.getInstanceFor(member.conn).getMultiUserChat(group + "@conference." + ChatTestSupport.DOMAIN);
            memberRoom.join(member.userName);
            MessagesHelper.getMessageInstance().setCurrentContactProfile(MessagesHelper.getMessageInstance().getContact(group));

            GroupProfileScreen screen = openGroupProfile(new Intent(), 2);
            assertNotNull(memberRow(screen, "Member"));
            assertEquals(Long.valueOf(2), ChatTestSupport.queryLong("SELECT count(*) FROM mygroupsmembers WHERE groupname=?", group));

            Shadows.shadowOf(screen).clickMenuItem(R.id.grpProfileShareInviteLnk);
            Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            Uri link = Uri.parse(text.substring(text.indexOf("https://")));
            assertEquals(group, Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", Uri.encode(link.getQueryParameter("grpun"))));
            assertEquals("Hikers", Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", Uri.encode(link.getQueryParameter("roomname"))));

            screen.findViewById(R.id.grpProfileAddParti).performClick();
            final SelectContactsGridView picker = ChatConversationTest.picker(screen);
            assertEquals("addmember", picker.getIntent().getStringExtra("invokemode"));
            ChatTestSupport.await("existing member ticked", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    RecyclerView grid = picker.findViewById(R.id.contactList);
                    grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
                    grid.layout(0, 0, 1000, 3000);
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        View cell = grid.getChildAt(i);
                        if ("Member".equals(((TextView) cell.findViewById(R.id.member_name)).getText().toString())) {
                            Drawable d = ((ImageView) cell.findViewById(R.id.imgSelInd)).getDrawable();
                            return d != null && Shadows.shadowOf(d).getCreatedFromResId() == R.drawable.ic_checked;
                        }
                    }
                    return false;
                }
            });
            ChatTestSupport.pickContactsAndSubmit(picker, "Newcomer");
            ChatConversationTest.yes();
            Message added = member.next(52);
            assertTrue(added.getBody(), added.getBody().contains(newcomer.userName));
            final Intent[] next = new Intent[1];
            ChatTestSupport.await("profile reopened", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    next[0] = Shadows.shadowOf(picker).getNextStartedActivity();
                    return next[0] != null;
                }
            });
            assertTrue(users(XMPPConnHelper.getXmppConnInstance().getMUC(group).getMembers()).contains(newcomer.userName));

            screen = openGroupProfile(next[0], 3);
            memberRow(screen, "Newcomer").findViewById(R.id.chkRemGrpParti).performClick();
            screen.findViewById(R.id.grpProfileRemParti).performClick();
            Message removed = member.next(53);
            assertTrue(removed.getBody(), removed.getBody().contains(newcomer.userName));
            ChatTestSupport.await("newcomer removed", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Long.valueOf(0).equals(ChatTestSupport.queryLong(
                            "SELECT count(*) FROM mygroupsmembers WHERE groupname=? AND username=?", group, newcomer.userName));
                }
            });
            assertTrue(users(XMPPConnHelper.getXmppConnInstance().getMUC(group).getOutcasts()).contains(newcomer.userName));

            Shadows.shadowOf(screen).clickMenuItem(R.id.grpProfileScrEdit);
            ((EditText) screen.findViewById(R.id.txtGrpName)).setText("Hikers Club");
            screen.onBackPressed();
            ChatConversationTest.yes();
            assertEquals("Hikers Club", member.next(7).getBody());
            assertEquals("Hikers Club", ChatTestSupport.queryString("SELECT membername FROM mycontacts WHERE username=?", group));
        }
    }

    @Test
    public void memberLeavesTheGroupWithAnExitMessage() throws Exception {
        final String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer owner = new ChatTestSupport.Peer()) {
            final String group = "5" + ChatTestSupport.newUserName();
            MultiUserChat room = peerCreatesGroup(owner, group, "Runners");
            room.grantMembership(me + "@" + ChatTestSupport.DOMAIN);
            room.invite(me + "@" + ChatTestSupport.DOMAIN, "join us");
            ChatTestSupport.await("joined on invitation", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return XMPPConnHelper.getXmppConnInstance().getMUC(group) != null && MessagesHelper.getMessageInstance().getContact(group) != null;
                }
            });
            MessagesHelper.getMessageInstance().setCurrentContactProfile(MessagesHelper.getMessageInstance().getContact(group));

            final GroupProfileScreen screen = openGroupProfile(new Intent(), 2);
            assertEquals(screen.getString(R.string.group_profile_leave_grp), ((TextView) screen.findViewById(R.id.lblRemoveParti)).getText().toString());
            screen.findViewById(R.id.grpProfileRemParti).performClick();
            Message exit = owner.next(6);
            assertEquals(me, JivePropertiesManager.getProperty(exit, "USRLEFT"));
            ChatTestSupport.await("left", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return XMPPConnHelper.getXmppConnInstance().getMUC(group) == null && screen.isFinishing();
                }
            });
        }
    }
}
