package com.obvavio.cclib;

import static com.obvavio.cclib.LocalTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Help, contact, about, tooltips, the picture popup, the image viewer and a received sticky note. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @Before
    public void setUp() {
        setUpMe();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void howToTopicOpensItsTipWithPicturesAndAVideoLinkOpensTheVideo() {
        HowTo help = Robolectric.buildActivity(HowTo.class).setup().get();
        help.findViewById(R.id.subhd_msg_create_a_poll).performClick();
        Intent tip = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(ShowToolTip.class.getName(), tip.getComponent().getClassName());
        ShowToolTip shown = Robolectric.buildActivity(ShowToolTip.class, tip).setup().get();
        assertEquals(help.getString(R.string.subhd_msg_create_a_poll_text), text(shown, R.id.toolTipText));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.toolTipImage).getVisibility());
        String[] ids = tip.getStringExtra("RES_ID_LIST").split(",");
        for (int i = 0; i < ids.length; i++)
            assertEquals("howto_create_poll_" + (i + 1), shown.getResources().getResourceEntryName(Integer.parseInt(ids[i])));

        help.findViewById(R.id.hlpSetReminder).performClick();
        Intent video = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(help.getString(R.string.ytsetreminder), video.getDataString());
    }

    @Test
    public void toolTipWithReplyAttributesForwardsTheMessageIntoItsChat() {
        String peer = AppTestState.newUserName();
        addContact(peer, "Asha", 1);
        ReplyToMsgAttributes attrs = new ReplyToMsgAttributes();
        attrs.sendReplyTo = peer;
        attrs.userWhoSentMsg = peer;
        attrs.txtOfMsgRepliedTo = "meet at 5";
        attrs.replyTextAt = new java.util.Date();
        ShowToolTip tip = Robolectric.buildActivity(ShowToolTip.class, new Intent()
                .putExtra(ShowToolTip.TOOLTIP_HDRTEXT_TAG, "By Asha").putExtra(ShowToolTip.TOOLTIP_FREETEXT_TAG, "meet at 5")
                .putExtra(ShowToolTip.TOOLTIP_REPLY_ATTR, new com.google.gson.Gson().toJson(attrs))).setup().get();
        assertEquals("meet at 5", text(tip, R.id.toolTipFreeText));
        tip.findViewById(R.id.lytFwdIcon).performClick();
        Intent fwd = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SecondScreen.class.getName(), fwd.getComponent().getClassName());
        assertEquals("meet at 5", fwd.getStringExtra("msgtext"));
        assertEquals(peer, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
    }

    @Test
    public void imageViewerWhoseSetupFailsClosesInsteadOfCrashingOnPause() {
        AppTestState.reset(DbHelper.class);
        XMPPConnHelper.getXmppConnInstance().appContext = null;   // a process restarted straight into the viewer
        assertTrue(Robolectric.buildActivity(ShowImage.class).create().get().isFinishing());
    }

    @Test
    public void contactUsOpensMailForSalesAndSupportAndTheWebsite() {
        ContactUs screen = Robolectric.buildActivity(ContactUs.class).setup().get();
        int[] views = {R.id.companycontactmailidsales, R.id.companycontactmailidsupport, R.id.companywebsite};
        String[] uris = {"mailto:" + screen.getString(R.string.contactmailidsales),
                "mailto:" + screen.getString(R.string.contactmailidsupport), screen.getString(R.string.companywebsite)};
        for (int i = 0; i < views.length; i++) {
            screen.findViewById(views[i]).performClick();
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(uris[i], next.getDataString());
        }
    }

    @Test
    public void aboutShowsThisBuildsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version " + BuildConfig.VERSION_NAME, text(about, R.id.aboutVersion));
    }

    @Test
    public void profilePicturePopupShowsTheLinesAndTurnsAWidePictureUpright() {
        ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
        ShowPopupProfileInfo.profileInfo.text1stLine = "Asha";
        ShowPopupProfileInfo.profileInfo.text2ndLine = "+91 98450 00000";
        ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888));
        ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;
        ShowPopupProfileInfo popup = Robolectric.buildActivity(ShowPopupProfileInfo.class).setup().get();
        assertEquals("Asha", text(popup, R.id.member_name));
        assertEquals("+91 98450 00000", text(popup, R.id.phoneNumber));
        Bitmap shown = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.profile_pic)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }

    @Test
    public void j38_receivedStickyNoteShowsInTheChatUntilRemoved() throws Exception {
        final String peer = AppTestState.newUserName();
        MyContact contact = addContact(peer, "Asha", 1);
        storeMessage(peer, 0, 93, "Old note", false, 34);
        storeMessage(peer, 0, 93, "Buy milk", false, 27);
        SecondScreen chat = ChatMessagingTest.openConversation(contact);
        final View panel = chat.findViewById(R.id.lytPostItNote);
        await("note shown", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Buy milk", text(chat, R.id.lblPostItNote));

        panel.findViewById(R.id.imgCloseView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.actionRight).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("0", queryString(
                "SELECT count(*) FROM user_messages WHERE username=? AND msgtype=93 AND status<>48", peer));
    }
}
