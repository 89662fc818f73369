package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J31 join a conference by code, J32 send an invite, J33 join from an invite in chat (Jitsi stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private String me;

    @Before
    public void setUp() {
        me = DevicesTestSupport.setUpMe();
        ConfCallUtils.isInitiated = false;
    }

    private static void grantAll() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @Test
    public void joinByCodeOpensTheConferenceForThatRoomWithMyName() {
        grantAll();
        JoinConf screen = Robolectric.buildActivity(JoinConf.class).setup().get();
        ((EditText) screen.findViewById(R.id.confCode)).setText(" teamsync42 ");
        screen.findViewById(R.id.btnContinue).performClick();

        Intent conf = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(JitsiMeetActivity.class.getName(), conf.getComponent().getClassName());
        assertEquals("teamsync42", conf.getStringExtra("org.jitsi.meet.sdk.ROOM"));
        assertEquals("https://meet.jit.si", conf.getStringExtra("org.jitsi.meet.sdk.SERVER_URL"));
        assertEquals("Me " + me, conf.getStringExtra("org.jitsi.meet.sdk.DISPLAY_NAME"));
        assertTrue(conf.getBooleanExtra("org.jitsi.meet.sdk.AUDIO_MUTED", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPermissionsOrCodeNoConferenceStarts() {
        JoinConf screen = Robolectric.buildActivity(JoinConf.class).setup().get();
        screen.findViewById(R.id.btnContinue).performClick();   // no code
        ((EditText) screen.findViewById(R.id.confCode)).setText("teamsync42");
        screen.findViewById(R.id.btnContinue).performClick();   // no permissions: they are asked for

        for (Intent i = Shadows.shadowOf(screen).getNextStartedActivity(); i != null;
             i = Shadows.shadowOf(screen).getNextStartedActivity()) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(JitsiMeetActivity.class.getName()));
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void sendInviteSharesNameCodeAndTheBrowserLink() {
        JoinConf screen = Robolectric.buildActivity(JoinConf.class).setup().get();
        screen.findViewById(R.id.btnSendInvite).performClick();   // no code: nothing shared
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.confCode)).setText("teamsync42");
        ((EditText) screen.findViewById(R.id.confName)).setText("Weekly");
        screen.findViewById(R.id.btnSendInvite).performClick();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Conference name: Weekly\nConference code: teamsync42\n"));
        assertTrue(text, text.endsWith("https://meet.jit.si/teamsync42"));
    }

    @Test
    public void tappingAReceivedInviteInTheChatJoinsItsRoom() throws Exception {
        grantAll();
        String friend = AppTestState.newUserName();
        MyContact contact = DevicesTestSupport.addContact(friend, "Friend");
        final long id = DevicesTestSupport.receive(friend, 0, "Conference name: Weekly\n"
                + RuntimeEnvironment.getApplication().getString(R.string.confinvite_confcodeprefix) + " teamsync42\n\n"
                + "If you wish to join via laptop, please use this link\nhttps://meet.jit.si/teamsync42");
        assertEquals(125, DevicesTestSupport.awaitStored(id));   // an invite: re-typed on arrival
        SecondScreen chat = DevicesTestSupport.openChat(contact);
        ((ListView) chat.findViewById(R.id.convView)).performItemClick(null, DevicesTestSupport.rowOf(chat, id), 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.lblConfirmMsg)).getText().toString().endsWith("teamsync42"));
        ask.findViewById(R.id.actionRight).performClick();
        Intent conf = Shadows.shadowOf(chat).getNextStartedActivity();
        while (conf != null && !JitsiMeetActivity.class.getName().equals(conf.getComponent().getClassName()))
            conf = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals("teamsync42", conf.getStringExtra("org.jitsi.meet.sdk.ROOM"));
    }
}
