/*
 * Uploads the attachments described by a JSON array in the "tosend" extra. If the app context is
 * not set yet, it first fills it and runs app boot-up and the message service. Each attachment
 * gets its own thread, which runs an AttachmentManager task and waits for its result. If the
 * intent has a data URI, that URI replaces the file path of every attachment. Any failure outside
 * the threads, such as a missing extra or an interrupted join, is logged by the outer catch.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.model.Attachment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SendAttachmentService extends IntentService
{
    public SendAttachmentService()
    {
        super("SendAttachmentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            if (XMPPConnHelper.getXmppConnInstance().appContext == null)
            {
                // With appContext unset, the application context is stored and boot-up runs before
                // any upload.
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
                Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();
                Utils.runMessageService(-1, -1, 30);
            }

            Uri uri = null;

            // Receive path of file & other info
            Uri fileUri = intent.getData();
            if (fileUri != null)
            {
                // The same URI is used for every attachment in the list.
                uri = fileUri;
            }

            // Look for path of file & other info
            String tosend = intent.getStringExtra("tosend");

            Gson g = new Gson();
            Type listOfMyClassObject = new TypeToken<ArrayList<Attachment>>() {}.getType();
            // "tosend" is a JSON array of Attachment. If the extra is missing, fromJson returns
            // null and the loop's exception ends up in the catch.
            List<Attachment> attachments = g.fromJson(tosend, listOfMyClassObject);

            List<Thread> uploaders = new ArrayList<Thread>();
            for (Attachment attachment : attachments)
            {
                final String userName = attachment.userName;
                final String filePath = attachment.filePath;
                final int fileType = attachment.fileType;
                final String postedBy = attachment.postedBy;
                final String postedAt = attachment.postedAt;
                final boolean saveACopy = attachment.saveACopy;

                // Holds uri in a final local so that the anonymous thread can capture it.
                final Uri finalUri = (uri != null) ? uri : null;

                Thread uploader = new Thread()
                {
                    public void run()
                    {
                        Uri localFileUri = null;

                        if (finalUri != null)
                        {
                            localFileUri = finalUri;
                        }

                        // postedAt is parsed with the pattern "dd-MM-yyyy HH-mm-ss", where hyphens
                        // also separate the time fields. A null or empty value passes a null date.
                        AttachmentManager attachmentManager = new AttachmentManager(userName, (localFileUri != null) ? localFileUri.toString() : filePath, fileType, postedBy, (postedAt != null && !postedAt.isEmpty()) ? Utils.StringToDateTime(postedAt, "dd-MM-yyyy HH-mm-ss") : null, saveACopy);
                        try {
                            // waits for the upload, so that joining this thread waits for it too
                            attachmentManager.execute().get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The threads are joined below, so onHandleIntent returns only after the uploads
                // finish.
                uploader.start();
                uploaders.add(uploader);
            }
            for (Thread uploader : uploaders)
            {
                // An interrupted join throws InterruptedException, which the outer catch logs.
                uploader.join();
            }
        }
        catch (Exception ex)
        {
            Log.e("SendAttachmentService", "Sending attachments failed", ex);
        }
    }
}
