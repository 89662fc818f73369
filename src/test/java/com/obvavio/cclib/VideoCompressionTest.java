package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.concurrent.Callable;

/** J20 (video part): a video over 40 MB goes through the compressor, and its output is what the app server stores. */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressionTest {

    @Test
    public void videoOverTheLimitIsCompressedAndTheOutputUploaded() throws Exception {
        LocalServers.start();
        DevicesTestSupport.setUpMe();
        final String friend = AppTestState.newUserName();
        DevicesTestSupport.addContact(friend, "Friend");
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        byte[] head = new byte[4096];
        new Random().nextBytes(head);   // a new video each run, so the server holds no copy yet
        RandomAccessFile f = new RandomAccessFile(video, "rw");
        f.write(head);
        f.setLength(41943040L + head.length);
        f.close();

        // What the attach dialog starts once the user confirms the picked video.
        Intent send = new Intent(RuntimeEnvironment.getApplication(), SendAttachmentService.class);
        send.setData(Uri.fromFile(video));
        send.putExtra("tosend", "[{\"userName\":\"" + friend + "\",\"filePath\":\"" + Uri.fromFile(video)
                + "\",\"fileType\":2,\"saveACopy\":true}]");
        Robolectric.buildService(SendAttachmentService.class, send).create().get().onHandleIntent(send);

        final String sql = "SELECT message FROM user_messages WHERE username=? AND msgtype=2";
        DevicesTestSupport.await("upload", new Callable<Boolean>() {
            public Boolean call() {
                String body = DevicesTestSupport.query(sql, friend);
                return body != null && body.split(":::").length == 4;
            }
        });
        // body: local file:::name on the server:::name:::size
        String[] body = DevicesTestSupport.query(sql, friend).split(":::");
        File compressed = new File(Uri.parse(body[0]).getPath());
        assertNotEquals(video.getAbsolutePath(), compressed.getAbsolutePath());
        assertEquals(new File(Utils.GetRootDirectory(), "NuWay/Attachments/Outgoing"), compressed.getParentFile());
        assertEquals(String.valueOf(compressed.length()), body[3]);
        assertEquals(body[1], Utils.checkIfFileExists(Uri.fromFile(compressed).toString(), compressed.length()));
    }
}
