package com.obvavio.cclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The app server's rules, through the app's own calls: profile updates and attachments. */
@RunWith(RobolectricTestRunner.class)
public class AppServerRulesTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        me = CommerceTestSupport.setUpMe();
    }

    @Test
    public void anUnknownUserCannotUpdateItsProfile() throws Exception {
        MyProfile profile = MessagesHelper.getMessageInstance().getMyProfile();
        assertFalse("update before the account exists", Utils.UpdateUserProfile(profile, false, true));
        assertTrue(Utils.UpdateUserProfile(profile, true, true));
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
}
