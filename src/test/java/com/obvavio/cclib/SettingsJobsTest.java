package com.obvavio.cclib;

import static com.obvavio.cclib.LocalTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: privacy preferences, the GD-lock PIN, locking a chat with it, the launcher-tiles preference. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void j37_privacyChangeIsSavedToMyVCardAndAnnouncedToContactsOnBack() throws Exception {
        String me = ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer peer = new ChatTestSupport.Peer()) {
            ChatTestSupport.addContact(peer.userName, "Peer");
            UserPreferences screen = Robolectric.buildActivity(UserPreferences.class).setup().get();
            PreferenceFragmentCompat prefs = (PreferenceFragmentCompat)
                    screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ((CheckBoxPreference) prefs.findPreference(UserPreferences.PRIVACY_MYCONTACTS_NAME_KEY)).setChecked(true);
            screen.onBackPressed();

            Message notice = peer.next(55);
            assertTrue((Long) JivePropertiesManager.getProperty(notice, "LCH") > 0);
            assertEquals("true", VCardManager.getInstanceFor(peer.conn).loadVCard(me + "@" + ChatTestSupport.DOMAIN)
                    .getField(UserProperties.IS_NAME_VISIBLE_CONTACTS));

            // with the chat server out of reach the change can't be saved, and the user is told
            ((org.jivesoftware.smack.AbstractXMPPConnection) XMPPConnHelper.getXmppConnInstance().getConnection()).disconnect();
            screen = Robolectric.buildActivity(UserPreferences.class).setup().get();
            prefs = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ((CheckBoxPreference) prefs.findPreference(UserPreferences.PRIVACY_MYCONTACTS_NAME_KEY)).setChecked(false);
            screen.onBackPressed();
            await("the failure told", () -> "Could not update your privacy settings, please try again".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void feedbackOnAFreshInstallIsFoundInTheDirectoryAndArrivesAtTheFeedbackAccount() throws Exception {
        ChatTestSupport.loginMe();
        try (ChatTestSupport.Peer receiver = new ChatTestSupport.Peer(SendSuggestion.FEEDBACK_RECEIVER, false)) {
            final SendSuggestion screen = Robolectric.buildActivity(SendSuggestion.class).setup().get();
            EditText text = screen.findViewById(R.id.txtSendFeedback);
            text.setText("   ");
            screen.findViewById(R.id.btnSend).performClick();   // a blank text is not sent
            await("found in the directory", () -> MessagesHelper.getMessageInstance().getContact(SendSuggestion.FEEDBACK_RECEIVER) != null);
            String words = "Love the reminders " + System.nanoTime();
            text.setText(words);
            screen.findViewById(R.id.btnSend).performClick();
            await("sent", screen::isFinishing);
            assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
            receiver.nextText("User feedback:\n" + words);
            assertEquals("1", queryString("SELECT count(*) FROM user_messages WHERE username=?", SendSuggestion.FEEDBACK_RECEIVER));
        }
    }

    private static SetGdLock openSetGdLock() throws Exception {
        SetGdLock screen = Robolectric.buildActivity(SetGdLock.class,
                new Intent().putExtra(SetGdLock.INVOKE_MODE, SetGdLock.INVOKE_MODE_CHANGE)).setup().get();
        final Spinner primary = screen.findViewById(R.id.spContactPrimary);
        await("trusted contacts", () -> primary.getAdapter() != null);
        return screen;
    }

    private static void submitPin(SetGdLock screen, String oldPin, String pin) {
        if (oldPin != null) ((EditText) screen.findViewById(R.id.txtgdlockprevpin)).setText(oldPin);
        ((EditText) screen.findViewById(R.id.txtgdlockpin)).setText(pin);
        ((EditText) screen.findViewById(R.id.txtgdlockpinconfirm)).setText(pin);
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void j38_setPinWithATrustedContactThenChangeItOnlyWithTheOldPin() throws Exception {
        setUpMe();
        final String trusted = AppTestState.newUserName();
        addContact(trusted, "Trusty", 1);

        SetGdLock set = openSetGdLock();
        assertEquals(View.GONE, set.findViewById(R.id.txtgdlockprevpin).getVisibility());
        submitPin(set, null, "2468");
        assertEquals("Select the primary contact who will receive OTP if you forget your PIN", ShadowToast.getTextOfLatestToast());
        ((Spinner) set.findViewById(R.id.spContactPrimary)).setSelection(1);
        submitPin(set, null, "2468");
        // stored, then kept in memory
        await("PIN stored", () -> DbHelper.getDbHelperInstance().getGdLockInfo().startsWith("2468," + trusted)
                && MessagesHelper.getMessageInstance().gdLock == 2468);

        SetGdLock change = openSetGdLock();
        submitPin(change, "1111", "1357");
        idle();
        assertEquals("Existing PIN entered is incorrect", ShadowToast.getTextOfLatestToast());
        submitPin(change, "2468", "1357");
        await("PIN changed", () -> DbHelper.getDbHelperInstance().getGdLockInfo().startsWith("1357," + trusted));

        // a forgotten PIN, when the first trusted contact is no longer a contact: the second is still offered
        DbHelper.getDbHelperInstance().updateGdLockInfo(AppTestState.newUserName(), trusted, 1357);
        SetGdLock reset = Robolectric.buildActivity(SetGdLock.class,
                new Intent().putExtra(SetGdLock.INVOKE_MODE, SetGdLock.INVOKE_MODE_RESET)).setup().get();
        final TextView second = reset.findViewById(R.id.lblContactSecondary);
        await("the second trusted contact offered", () -> second.getVisibility() == View.VISIBLE);
        assertEquals("Trusty", second.getText().toString());
    }

    @Test
    public void j26_lockAChatFromTheListThenItOpensOnlyAfterThePin() throws Exception {
        setUpMe();
        final String peer = AppTestState.newUserName();
        addContact(peer, "Secret", 1);
        storeMessage(peer, 0, 0, "psst", false, 34);
        DbHelper.getDbHelperInstance().updateGdLockInfo(peer, null, 2468); // PIN set as SetGdLock does
        MessagesHelper.getMessageInstance().gdLock = 2468;
        MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
        ChatMainScreen screen = Robolectric.buildActivity(ChatMainScreen.class).setup().get();
        final ListView list = screen.findViewById(R.id.mainListView);
        await("chat list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        screen.onMenuItemClick(new RoboMenuItem(R.id.action_context_gdlock)); // "Lock chat" in the row's popup
        ShadowDialog.getLatestDialog().findViewById(R.id.actionRight).performClick();
        await("locked", () -> "1".equals(queryString("SELECT locked FROM mycontacts WHERE username=?", peer))
                && MessagesHelper.getMessageInstance().getChatRow(peer).isLocked);

        MessagesHelper.getMessageInstance().userEnteredGdLock = -1; // as leaving the chat list does
        list.performItemClick(null, 0, 0);
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        EditText pin = prompt.findViewById(R.id.txtPrompt);
        pin.setText("1111");
        assertTrue(prompt.isShowing());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pin.setText("2468");
        assertFalse(prompt.isShowing());
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SecondScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals(peer, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
    }

    @Test
    public void j39_keepTilesAsLauncherDecidesWhereBackFromTheChatListGoes() throws Exception {
        setUpMe();
        LauncherIcons home = Robolectric.buildActivity(LauncherIcons.class).setup().get();
        CheckBox keep = home.findViewById(R.id.chkKeepLauncher);
        assertTrue(keep.isChecked());
        for (boolean tiles : new boolean[]{false, true}) {
            keep.setChecked(tiles);
            assertEquals(tiles, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getBoolean(LauncherIcons.USE_AS_lAUNCHER_PREF_KEY, !tiles));
            ChatMainScreen chats = Robolectric.buildActivity(ChatMainScreen.class).setup().get();
            chats.onBackPressed();
            Intent next = Shadows.shadowOf(chats).getNextStartedActivity();
            assertEquals(tiles ? LauncherIcons.class.getName() : null,
                    next == null ? null : next.getComponent().getClassName());
            assertTrue(chats.isFinishing());
        }
    }
}
