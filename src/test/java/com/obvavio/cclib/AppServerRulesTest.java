package com.obvavio.cclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The app server's rules, through the app's own calls: OTP, profile and directory, attachments, invites, validity. */
@RunWith(RobolectricTestRunner.class)
public class AppServerRulesTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        me = CommerceTestSupport.setUpMe();
    }

    @Test
    public void otpRequestGivesThePinTheScreensCompareAgainst() {
        Utils.confidentialPinFromServer = 0;
        assertTrue(Utils.pinRequested(me, "91"));
        int pin = Utils.confidentialPinFromServer;
        assertTrue(pin > 0);
        assertEquals(pin, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("otp", 0));
        assertEquals("91-" + me, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("mobilenum", null));
        // the screens accept the typed pin only when it equals the server's (RegScreenViewPager, VerifyPhoneNum)
        int typed = Integer.valueOf(String.valueOf(pin));
        assertTrue(Utils.confidentialPinFromServer > 0 && typed == Utils.confidentialPinFromServer);
        assertFalse((pin + 1) == Utils.confidentialPinFromServer);
        // an empty number gets no pin
        Utils.confidentialPinFromServer = 0;
        assertFalse(Utils.pinRequested("", "91"));
        assertEquals(0, Utils.confidentialPinFromServer);
    }

    @Test
    public void createdProfileIsFoundByPhoneAndAnUnknownUserCannotUpdate() throws Exception {
        MyProfile profile = MessagesHelper.getMessageInstance().getMyProfile();
        assertFalse("update before the account exists", Utils.UpdateUserProfile(profile, false, true));
        assertTrue(Utils.UpdateUserProfile(profile, true, true));

        ArrayList<MyContact> found = Utils.searchGlobalContacts("Phone", me, "", false);
        assertTrue(found != null && found.size() == 1);
        assertEquals(me, found.get(0).userName);
        assertEquals("91-" + me, found.get(0).phone);
        assertTrue(Utils.searchGlobalContacts("Phone", AppTestState.newUserName(), "", false).isEmpty());
    }

    @Test
    public void attachmentUploadsDedupesAndDownloadsInRanges() throws Exception {
        byte[] content = new byte[500 * 1024];
        AppTestState.RANDOM.nextBytes(content);
        File src = File.createTempFile("att", ".bin");
        Files.write(src.toPath(), content);
        String name = "t" + me + ".bin";
        String uri = android.net.Uri.fromFile(src).toString();

        assertNull("unknown content is not on the server", Utils.checkIfFileExists(uri, content.length));
        assertTrue(AttachmentManager.executeUpload(name, uri, "cc"));
        assertEquals(name, Utils.checkIfFileExists(uri, content.length));

        // a partly downloaded file is completed from where it stopped
        File dir = new File(Utils.GetRootDirectory(), "NuWayTest");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(Arrays.copyOf(content, 1000));
        }
        String path = AttachmentManager.executeDownload(name, "NuWayTest", name);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));

        assertNull(AttachmentManager.executeDownload("missing" + me + ".bin", "NuWayTest", "missing" + me + ".bin"));
    }

    @Test
    public void groupInviteMadeForOneUserJoinsThatUserOnly() throws Exception {
        String group = "g" + me;
        // side A: the share link of GroupProfileScreen, turned into the invite text for the receiver
        String link = "https://groups.example:8091/MyServletsForAndroidApps/addtogroup.jsp?grpun="
                + Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", group) + "&referrer=&roomname="
                + Utils.encryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", "Friends");
        String other = AppTestState.newUserName();
        ChatMainScreen a = Robolectric.buildActivity(ChatMainScreen.class).get();
        Method invite = ChatMainScreen.class.getDeclaredMethod("getInviteText", String.class, String.class);
        invite.setAccessible(true);
        String text = (String) invite.invoke(a, other, link);
        assertTrue(text.contains("Friends"));
        // side B: SecondScreen takes the text after "NWRef:"
        String refCode = text.substring(text.indexOf("NWRef:") + 6);
        assertFalse("someone else's invite", Utils.joinGroupfromInvite(me, refCode));
        assertTrue(Utils.joinGroupfromInvite(other, refCode));
        assertNotEquals(refCode, (String) invite.invoke(a, me, link));
    }

    @Test
    public void thisBuildsVersionIsValid() {
        assertEquals(142, BuildConfig.VERSION_CODE);
        assertEquals("0", Utils.checkAppValidity());
    }
}
