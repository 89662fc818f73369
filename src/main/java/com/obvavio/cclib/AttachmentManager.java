/*
 * Sends a picked file as a chat attachment. A background task resolves the content Uri to a
 * display name and size, builds and stores an outgoing message (with a small thumbnail for
 * images), and copies or compresses the file when needed. It then uploads the file over HTTPS as
 * multipart form data and sends the message carrying the server-side name. The message body
 * string, with fields joined by ":::", carries the state between steps: Uri, name and size before
 * upload; Uri, uploaded name, display name and size after it. Failures mark the message cancelled
 * both in memory and in the database, while a missing connection leaves it queued as an outbox
 * message. Large videos detour through a compression listener that resumes the upload on its own
 * thread, and static helpers also download incoming attachments with resume and retry.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.vincent.videocompressor.VideoCompress;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs processAttachment on the AsyncTask worker thread using the values captured by the
 * constructor; onPostExecute adds nothing, so every outcome reaches the app through the event
 * handlers, the message helper and the database.
 */
public class AttachmentManager extends AsyncTask<Void, Void, Void> {

    // Client key sent to the attachment server
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    /**
     * Compared with MyMessage.MSG_TYPE_IMAGE, MSG_TYPE_FILE and MSG_TYPE_VIDEO to choose thumbnail
     * creation, compression and which start/stop receipts are sent.
     */
    private int fileType = 0;
    private String userName = null;
    /**
     * Either a Uri as the first ":::" field or a string whose first field is "xx"; in the "xx"
     * case the whole string becomes the message body unchanged.
     */
    private String filePath = null;
    private String postedBy = null;
    private Date postedAt = null;
    /**
     * When true, prepareAttachment goes through saveCopyForUpload instead of compressing the
     * picked file in place.
     */
    private boolean saveACopy = false;

    /**
     * Only stores the arguments; nothing is checked here, so a null filePath fails only when
     * processAttachment splits it.
     */
    public AttachmentManager(String userName, String filePath, int fileType, String postedBy, Date postedAt, boolean saveAsCopy) {
        this.userName = userName;
        this.filePath = filePath;
        this.fileType = fileType;
        this.postedBy = postedBy;
        this.postedAt = postedAt;
        this.saveACopy = saveAsCopy;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The whole pipeline, including the network upload, runs synchronously on this worker
        // thread.
        processAttachment(userName, filePath, fileType, postedBy, postedAt, saveACopy);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }

    /**
     * The steps run in a fixed order: find the contact, read name and size, insert the message
     * row, mark the upload in progress, prepare the file, rewrite the body, then upload or queue.
     * The row must exist before prepareAttachment, because copying, compression and status updates
     * all key on msgToSend.messageID.
     */
    public void processAttachment(String userName, String filePath, int fileType, String postedBy, Date postedAt, boolean saveAsCopy) {
        // If no file was selected
        boolean isAttachmentSelected = true;
        String[] arrFilePathAll = filePath.split(":::");
        // With "xx" there is no Uri to parse, so the thumbnail, name and size steps below are
        // skipped and currAttachmentUri stays null.
        if (arrFilePathAll[0].equalsIgnoreCase("xx")) {// file not selected
            isAttachmentSelected = false;
        }

        StringBuilder fileName = new StringBuilder();
        long fileSize = 0;
        Uri currAttachmentUri;
        BitmapDrawable bmpThumbnail = null;

        // The application context from the connection singleton supplies resources for the
        // thumbnail drawable and the content resolver for queries.
        Context parentContext = XMPPConnHelper.getXmppConnInstance().appContext;

        boolean isNewChat;
        // A contact unknown to the message helper is accepted only when it matches the currently
        // shown profile, and that case counts as a new chat; otherwise the method stops with a
        // toast before any row is written.
        MyContact currContact = MessagesHelper.getMessageInstance().getContact(userName);
        if (currContact == null) { // existing chat does not contain this userID/msisdn
            if (userName != null && MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                    && userName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile(); // use current contact profile
                isNewChat = true;
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Unable to attach, please try again");
                return;
            }
        } else {
            // For a known contact, the chat is new only when no chat row exists for this user yet.
            isNewChat = MessagesHelper.getMessageInstance().getChatRow(userName) == null;
        }

        if (isAttachmentSelected) {
            currAttachmentUri = Uri.parse(arrFilePathAll[0]);
            if (fileType == MyMessage.MSG_TYPE_IMAGE) { // image
                // A null thumbnail means the file could not be opened or decoded; the method
                // returns quietly without creating a message.
                Bitmap thumb = getThumbnail(currAttachmentUri);
                if (thumb == null) {
                    return;
                }
                // If the first thumbnail is still over 3072 bytes, it is redecoded with divisors 6
                // to 10: loopCount 1 gives iCount 6 (34 by 25.5), loopCount 5 gives iCount 10
                // (20.4 by 15.3). After five tries the last bitmap is kept, whatever its size.
                if (thumb.getByteCount() > 3072) {
                    int loopCount = 1;
                    while (thumb.getByteCount() > 3072 && loopCount < 6) {
                        int iCount = loopCount + 5;
                        thumb = Utils.getBitmapAPI29(currAttachmentUri,
                                204.0F / iCount, 153.0F / iCount);
                        if (thumb == null) {
                            return;
                        }
                        loopCount++;
                    }
                }
                bmpThumbnail = new BitmapDrawable(parentContext.getResources(), thumb);
            }

            // Asks the provider for the display name and size; a missing column gives index -1 and
            // leaves the name empty or the size at 0.
            String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            Cursor cursor = parentContext.getContentResolver().query(
                    currAttachmentUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex > -1) {
                        fileName.append(cursor.getString(nameIndex));
                    }
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex > -1) {
                        fileSize = cursor.getLong(sizeIndex);
                    }
                }
                cursor.close();
            }

            // Fallback for Uris that point straight at a file path, where the resolver query
            // returns nothing useful.
            if (fileName.toString().isEmpty()) {
                File fileClicked = new File(currAttachmentUri.getPath());
                if (fileClicked != null && fileClicked.exists()) {
                    fileName.append(fileClicked.getName());
                    fileSize = fileClicked.length();
                }
            }

            // Last fallback: derive the name from the Uri string itself through Utils.getFileName.
            if (fileName.toString().isEmpty()) {
                fileName.append(Utils.getFileName(currAttachmentUri.toString()));
            }

            // Without a name the attachment cannot be labelled, so the method aborts before any
            // message row is created.
            if (fileName.toString().isEmpty()) {
                IEventsHandlerProgressInd.getEventHandlerInstance()
                        .showToast("Could not access the attachment, please try again");
                return;
            }

            // When the name has no extension, one is taken from the Uri string and, if found,
            // appended after a dot.
            String currFileExtn = Utils.getFileExtn(fileName.toString(), false);
            if (currFileExtn == null || currFileExtn.isEmpty()) {
                currFileExtn = Utils.getFileExtn(currAttachmentUri.toString(), true);
                if (currFileExtn != null) {
                    fileName.append("." + currFileExtn);
                }
            }
        } else {
            currAttachmentUri = null;
        }

        // Inserts the message row, updates or creates the chat row and notifies listeners; the
        // body holds uri:::name:::size for a picked file, or filePath as given otherwise.
        MyMessage msgToSend = prepareMsgToSend(userName, currContact, isAttachmentSelected, filePath,
                currAttachmentUri, fileName.toString(), fileSize, bmpThumbnail, fileType, postedBy, postedAt, isNewChat);

        if (isAttachmentSelected) {
            // Add to upload in progress list
            MessagesHelper.getMessageInstance().addToUploadInProgressList(msgToSend.messageID);
            EventsHandler.getEventHandlerInstance().invokeDataChanged(userName, msgToSend.messageID,
                    null, 1, MyMessage.MSG_TYPE_STATUS_OUTBOX, "CONV");
        }

        // For a picked file the split body is [uri, name, size]; with no file it is the split
        // filePath, from which prepareAttachment reads the size in the fourth field.
        String[] attachmentDetails = prepareAttachment(userName, currContact, isNewChat, isAttachmentSelected, fileType, saveAsCopy,
                msgToSend.messageBody.split(":::"), msgToSend.messageID, msgToSend);

        if (isAttachmentSelected) {
            // Continue further only if file is properly obtained/prepared
            if (attachmentDetails == null) {
                // For every other type a null result means preparation failed: the message is
                // taken off the in-progress list and cancelled in memory and in the database.
                if (fileType != MyMessage.MSG_TYPE_VIDEO) { // video is handled by compression, which reports its own failure
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while sending. Please try again");
                    // cleanup this message and exit (since file could not be prepared)
                    MessagesHelper.getMessageInstance().removeFromUploadInProgressList(msgToSend.messageID);
                    MessagesHelper.getMessageInstance().updatePendingMsgStatus(userName, msgToSend.messageID, MyMessage.MSG_TYPE_SEND_CANCELLED);
                    DbHelper.getDbHelperInstance().updateUserMessageStatus(msgToSend.messageID, null,
                            MyMessage.MSG_TYPE_SEND_CANCELLED, 1, userName, false, -1L);
                }
                return;
            }
            // From here on the prepared Uri, name and size (from a copy, a compressed image or the
            // picked file) replace the values read earlier.
            Uri preparedUri = Uri.parse(attachmentDetails[0]);

            fileName.setLength(0);
            fileName.append(attachmentDetails[1]);

            fileSize = Integer.valueOf(attachmentDetails[2]);

            // Update the prepared uri to DB, to be used for retrying or any
            msgToSend.messageBody = preparedUri.toString()
                    + ":::" + fileName + ":::" + String.valueOf(fileSize);
            updateUploadStatus(userName, msgToSend.messageID,
                    MyMessage.MSG_TYPE_STATUS_OUTBOX, msgToSend.messageBody);

            // On API 29 and above, the persisted read grant on the picked Uri is released; any
            // exception, for example when no grant is held, is ignored.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                try {
                    XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver()
                            .releasePersistableUriPermission(currAttachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
            }
        }

        // The cached online flag short-circuits the check; only when it is false is connectivity
        // probed.
        boolean currIsAppOnline = Utils.AppIsOnline ? true : Utils.IsInternetAvailable();
        if (currIsAppOnline) {
            try {
                // Without a file the body is already complete, so the message is sent directly;
                // otherwise the file is uploaded first and then sent.
                if (!isAttachmentSelected) {
                    postUploadProcess(msgToSend);
                } else {
                    uploadAttachment(msgToSend);
                }
            } catch (Exception e) {
                // Upload or send errors are swallowed here; only the busy flag is cleared.
                Utils.userPingUnderProcess = false;
            }
        } else {

            // No Internet available, keep as pending message
            PendingMessage pendingMsg = new PendingMessage();
            pendingMsg.setMessage(msgToSend);
            pendingMsg.setContactType(currContact.contactType);
            pendingMsg.setPingStatus(msgToSend.getPingStatus());
            MessagesHelper.getMessageInstance().addPendingMsg(pendingMsg);
            MessagesHelper.getMessageInstance().removeFromUploadInProgressList(msgToSend.messageID);
            EventsHandler.getEventHandlerInstance().invokeStatusChanged(userName, msgToSend.messageID,
                    1, MyMessage.MSG_TYPE_STATUS_OUTBOX, "ALL");
        }
        // Cleared on every path that reaches this point; the early returns above leave the flag
        // unchanged.
        Utils.userPingUnderProcess = false;
    }

    /***
     * @param attachmentDetails: [0]=filePath:::, [1]=fileName:::, [2]=fileSize
     * @return prepared uri, file name and file size, or null
     */
    private String[] prepareAttachment(String currUserName,
                                       MyContact currContact, boolean isNewChat, boolean isAttachmentSelected,
                                       int currFileType, boolean saveAsCopy,
                                       String[] attachmentDetails,
                                       long assignedMsgId, MyMessage msgToSend) {

        // An image message with no picked file has nothing to prepare.
        if (currFileType == MyMessage.MSG_TYPE_IMAGE && !isAttachmentSelected) {
            return null;
        }

        Context parentContext = XMPPConnHelper.getXmppConnInstance().appContext;
        Uri currAttachmentUri = isAttachmentSelected ? Uri.parse(attachmentDetails[0]) : null;
        StringBuilder fileName = new StringBuilder();
        fileName.append(attachmentDetails[1]);
        // A picked file has its size in the third field; a message without one reads the fourth
        // field of the passed string.
        long fileSize = Long.valueOf(isAttachmentSelected ? attachmentDetails[2] : attachmentDetails[3]);

        if (isAttachmentSelected) {
            if (saveAsCopy) {
                String[] prepAttachmentDetailsArr = saveCopyForUpload(currUserName, currContact, isNewChat,
                        currFileType, fileSize, currAttachmentUri.toString(), fileName.toString(), assignedMsgId, msgToSend);
                // A null from saveCopyForUpload covers both failure and a video sent to
                // compression; the Uri is cleared so the method returns null.
                if (prepAttachmentDetailsArr != null) {
                    return prepAttachmentDetailsArr;
                } else {
                    currAttachmentUri = null;
                }
            } else { // do not save a copy of selected file, just create compressed file if required
                if (currFileType == MyMessage.MSG_TYPE_IMAGE) { // image
                    // Images above 307200 bytes (300 KB) are recompressed through
                    // Utils.CompressImageApi29, and the name becomes that of the compressed file;
                    // a null Uri shows a toast and ends preparation.
                    if (fileSize > 307200L) {
                        currAttachmentUri = Utils.CompressImageApi29(currAttachmentUri,
                                fileSize, true, ImageCompressed.IMGTYPE_TOSEND, 100).imgUri;
                        if (currAttachmentUri == null) {
                            IEventsHandlerProgressInd.getEventHandlerInstance()
                                    .showToast("Unable to process Image, please try again");
                            return null;
                        }
                        fileName.setLength(0);
                        fileName.append(Utils.getFileName(currAttachmentUri.getPath()));
                    }
                } else if (currFileType == MyMessage.MSG_TYPE_FILE) {
                    // Do nothing
                } else if (currFileType == MyMessage.MSG_TYPE_VIDEO) { // video
                    // Videos above MyMessage.VIDEO_UNCOMPRESSED_SIZE_LIMIT are compressed first;
                    // the listener in videoCompressionListener performs the upload, so null is
                    // returned here.
                    if (fileSize > MyMessage.VIDEO_UNCOMPRESSED_SIZE_LIMIT) {
                        //prepare compressed video, over call
                        compressVideo(parentContext, currUserName, currContact, fileName.toString(), currFileType,
                                currAttachmentUri.toString(), fileSize, isNewChat, assignedMsgId, msgToSend);
                        return null;
                    }
                } else { // other types are not prepared here
                    // Types other than image, file and video get no Uri, so the result is null and
                    // the caller cancels the message.
                    currAttachmentUri = null;
                }
            }
        }

        if (currAttachmentUri != null) {
            // The size is returned as a decimal string, which processAttachment parses back into a
            // number.
            return new String[]{currAttachmentUri.toString(), fileName.toString(), String.valueOf(fileSize)};
        } else {
            return null;
        }
    }

    /**
     * Stores the outgoing message and updates the chat list; returns the message with its database
     * id set, or null when the insert fails.
     */
    private MyMessage prepareMsgToSend(String currUserName, MyContact currContact, boolean isAttachmentSelected,
                                       String filePath, Uri currAttachmentUri, String fileName, long fileSize,
                                       Drawable bmpThumbnail, int currFileType, String postedBy, Date postedAt, boolean isNewChat) {
        StringBuilder msgBody = new StringBuilder();

        // Check if new chat, first msg of day, unread
        boolean isFirstMsgOfDay = false;
        // A user without a chat row is added as a contact if needed, and the message is flagged as
        // the first of the day; otherwise the helper decides.
        if (!MessagesHelper.getMessageInstance().isChatRowContact(currUserName)) {
            if (!MessagesHelper.getMessageInstance().isChatContact(currUserName)) {
                MessagesHelper.getMessageInstance().addContact(currContact);
            }
            isFirstMsgOfDay = true;
        } else {
            isFirstMsgOfDay = MessagesHelper.getMessageInstance().isFirstMsgofDay(currUserName);
        }

        if (!isAttachmentSelected) {
            msgBody.append(filePath);
        } else {
            msgBody.append(currAttachmentUri.toString());
            msgBody.append(":::" + fileName);
            msgBody.append(":::" + String.valueOf(fileSize));
        }

        // Prepare message object
        MyMessage msgToSend = new MyMessage(-1L, currUserName, currContact.jFullID, 1,
                msgBody.toString(), bmpThumbnail, currFileType, MessagesHelper.getMessageInstance().getMyUserName(),
                null, postedBy, postedAt, -1L, -1L,
                null, null, null, -1, null,
                1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX,
                isNewChat, isFirstMsgOfDay);

        // Save to Database
        long assignedMsgId = DbHelper.getDbHelperInstance().insertDataInUserMessages(msgToSend);
        // An id below 1 means the insert failed.
        if (assignedMsgId < 1) {
            return null; // error saving into DB
        }
        Utils.HasPendingMsg = true;

        // Both the message id and the origin id take the database id, which is also the key used
        // for pending-entry lookups.
        msgToSend.setMessageID(assignedMsgId);
        msgToSend.setMsgIdFromOrigin(assignedMsgId);
        // Add to cache of images so we do not do repeated operations
        if (isAttachmentSelected && currFileType == MyMessage.MSG_TYPE_IMAGE) {
            // Cached only for picked images, so the thumbnail is not rebuilt for later displays.
            MessagesHelper.getMessageInstance().addImageToCache(msgToSend, true);
        }

        // Update chat row text, including uploading message
        try {
            // Either a new chat row is created, or the existing one is moved to this message: last
            // text, date, direction, status, and not shown bold.
            RowItem currChatRowItem = MessagesHelper.getMessageInstance().getChatRow(currUserName);
            if (currChatRowItem == null) {
                MessagesHelper.getMessageInstance().addChatRow(currUserName, msgToSend.getMessageID(),
                        msgToSend.getMsgType(), msgToSend.getMessageBody(), msgToSend.getMessageDateTime(),
                        msgToSend.getMsgDirection(), msgToSend.getPingStatus());
            } else {
                String updatedLastMsgText = MessagesHelper.getMessageInstance()
                        .getLastMsgText(msgToSend.getMsgType(), msgToSend.getMessageBody(), msgToSend.msgdirection);
                currChatRowItem.setMessageID(msgToSend.getMessageID());
                currChatRowItem.setMsgDirection(msgToSend.getMsgDirection());
                currChatRowItem.setLastMsg(updatedLastMsgText);
                currChatRowItem.setLastMsgDate(msgToSend.getMessageDateTime());
                currChatRowItem.setPingStatus(msgToSend.getPingStatus());
                currChatRowItem.setBoldDisplay(false);
            }

            // Listeners get the outgoing message so the conversation can show it; any exception
            // while updating the chat row is ignored and the message is still returned.
            IEventsHandlerAttachments.getEventHandlerInstance().FileReceived(msgToSend, msgToSend.getMessageUserName());
        } catch (Exception e) {
        }

        return msgToSend;
    }

    // Returns null in case of any error
    private Bitmap getThumbnail(Uri curAttachmentUri) {
        Bitmap thumb = null;
        long fileSize = 0;
        try {
            // Try reading file to validate that it exists and can be accessed
            boolean isFileAvailable = true;
            ParcelFileDescriptor parcelFileDescriptor;
            try {
                // Opening the descriptor proves the Uri is readable; FileNotFoundException
                // switches to treating the Uri path as a plain file.
                parcelFileDescriptor =
                        XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().openFileDescriptor(curAttachmentUri, "r");
            } catch (FileNotFoundException e) {
                parcelFileDescriptor = null;
                isFileAvailable = false;
            }
            if (isFileAvailable) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                // available() on the freshly opened stream serves as the size estimate; both
                // stream and descriptor are closed right after.
                fileSize = fileInputStream.available();
                fileInputStream.close();
                parcelFileDescriptor.close();
            } else {
                try {
                    File fleInExtRootDir = new File(curAttachmentUri.getPath());
                    if (fleInExtRootDir != null && fleInExtRootDir.exists()) {
                        isFileAvailable = true;
                        fileSize = fleInExtRootDir.length();
                    }
                } catch (Exception e) {
                }
            }

            // Neither the resolver nor the file path gave access, so there is nothing to decode.
            if (!isFileAvailable) {
                return null;
            }

            // Start with Image max height, width
            float imgHeight = 204.0F;
            float imgWidth = 153.0F;
            // change as per file size
            int minFileSize = 1024 * 1024 * 3; //3MB
            int midFileSize = 1024 * 1024; //1MB
            float divisor = 5;
            if (fileSize > minFileSize) {
                divisor = 10;
            } else if (fileSize > midFileSize) {
                divisor = 7;
            }
            imgHeight = imgHeight / divisor;
            imgWidth = imgWidth / divisor;
            thumb = Utils.getBitmapAPI29(curAttachmentUri, imgHeight, imgWidth);
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return thumb;
    }

    // Upload the attachment file and send it as a message
    public static void uploadAttachment(MyMessage msgToSend) {
        Context parentContext = XMPPConnHelper.getXmppConnInstance().appContext;
        String messageInfo = msgToSend.getMessageBody();
        // Field 0 of the body is the Uri or path of the file to upload.
        String[] fileDetails = messageInfo.split(":::");
        String filePath = fileDetails[0];

        int mediaType = msgToSend.getMsgType();
        String msisdnOrId = msgToSend.getMessageUserName();
        StringBuilder sbFileName = new StringBuilder();
        long fileSize = 0;
        try {
            // First get absolute file path, file name, file size
            Uri currUri = Uri.parse(filePath);
            String[] projection = null;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            String absoluteFilePath = null;

            // On API 29 and above the resolver is tried first and a plain file second; on older
            // versions the order is reversed. absoluteFilePath is the Uri string when the resolver
            // supplied the size, or the file's absolute path otherwise.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                Cursor cursor = null;
                cursor = parentContext.getContentResolver().query(currUri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex > -1) {
                            sbFileName.append(cursor.getString(nameIndex));
                        }
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex > -1) {
                            fileSize = cursor.getLong(sizeIndex);
                            // The path is only recorded when a size column was found, so a
                            // provider without one falls through to the file check.
                            absoluteFilePath = currUri.toString();
                        }
                    }
                    cursor.close();
                }
                // Still no size from the resolver, so the Uri path is tried as a local file.
                if (fileSize < 1) {
                    File file = new File(currUri.getPath());
                    if (file != null && file.exists()) {
                        sbFileName.append(file.getName());
                        fileSize = file.length();
                        absoluteFilePath = file.getAbsolutePath();
                    }
                }
            } else {
                File file = new File(currUri.getPath());
                if (file != null && file.exists()) {
                    sbFileName.append(file.getName());
                    fileSize = file.length();
                    absoluteFilePath = file.getAbsolutePath();
                } else {
                    projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                    Cursor cursor = null;
                    cursor = parentContext.getContentResolver().query(currUri, projection, selection, selectionArgs, sortOrder);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (nameIndex > -1) {
                                sbFileName.append(cursor.getString(nameIndex));
                            }
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            if (sizeIndex > -1) {
                                fileSize = cursor.getLong(sizeIndex);
                                absoluteFilePath = currUri.toString();
                            }
                        }
                        cursor.close();
                    }
                }
            }
            // No size means no readable file: the message is cancelled in memory and in the
            // database, with a toast.
            if (fileSize < 1) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not find the File to upload");
                MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, msgToSend.getMessageID(), MyMessage.MSG_TYPE_SEND_CANCELLED);
                DbHelper.getDbHelperInstance().updateUserMessageStatus(msgToSend.getMessageID(), null, MyMessage.MSG_TYPE_SEND_CANCELLED, 1, msisdnOrId, false, -1L);
                return;
            }

            // Continue with upload
            String attachmentDetails = continueWithUpload(msisdnOrId, mediaType, sbFileName,
                    absoluteFilePath, fileSize, msgToSend.messageID);
            if (attachmentDetails != null) { // Success
                msgToSend.messageBody = attachmentDetails;
                // The uploaded body and status are written to the database and the pending entry
                // before the message is sent.
                updateUploadStatus(msisdnOrId, msgToSend.messageID, MyMessage.MSG_TYPE_STATUS_UPLOADED, attachmentDetails);
                postUploadProcess(msgToSend);
            }
        } catch (Exception e) {
            // Any exception ends the attempt: the message leaves the in-progress list and is
            // cancelled in memory and in the database; errors while doing this are ignored.
            try {
                MessagesHelper.getMessageInstance().removeFromUploadInProgressList(msgToSend.getMessageID());
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not upload, please try again");
                MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, msgToSend.getMessageID(), MyMessage.MSG_TYPE_SEND_CANCELLED);
                DbHelper.getDbHelperInstance().updateUserMessageStatus(msgToSend.getMessageID(), null, MyMessage.MSG_TYPE_SEND_CANCELLED, 1, msisdnOrId, false, -1L);
            } catch (Exception Ex) {
            }
        }
    }

    // Returns the updated message body after upload, or null
    private static String continueWithUpload(String msisdnOrId, int mediaType, StringBuilder sbFileName,
                                             String absoluteFilePath, long fileSize, long assignedMsgId) {
        // Both rejection branches cancel in memory and in the database, show a toast, leave the
        // in-progress list and report the cancelled status to the conversation.
        if (fileSize < 1) {
            MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, assignedMsgId, MyMessage.MSG_TYPE_SEND_CANCELLED);
            DbHelper.getDbHelperInstance().updateUserMessageStatus(assignedMsgId, null, MyMessage.MSG_TYPE_SEND_CANCELLED, 1, msisdnOrId, false, -1L);
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attachment seems to be empty, please check.");
            MessagesHelper.getMessageInstance().removeFromUploadInProgressList(assignedMsgId);
            EventsHandler.getEventHandlerInstance().invokeDataChanged(msisdnOrId, assignedMsgId, null, 1, MyMessage.MSG_TYPE_SEND_CANCELLED, "CONV");
        } else if (fileSize > MyMessage.ATTACH_SIZE_LIMIT) { // 60MB
            MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, assignedMsgId, MyMessage.MSG_TYPE_SEND_CANCELLED);
            DbHelper.getDbHelperInstance().updateUserMessageStatus(assignedMsgId, null, MyMessage.MSG_TYPE_SEND_CANCELLED, 1, msisdnOrId, false, -1L);
            IEventsHandlerProgressInd.getEventHandlerInstance()
                    .showToast("Attachment is too large, current limit is "
                            + Utils.getByteSizeToDisplay(String.valueOf(MyMessage.ATTACH_SIZE_LIMIT)));
            MessagesHelper.getMessageInstance().removeFromUploadInProgressList(assignedMsgId);
            EventsHandler.getEventHandlerInstance().invokeDataChanged(msisdnOrId, assignedMsgId, null, 1, MyMessage.MSG_TYPE_SEND_CANCELLED, "CONV");
        } else {
            // Receipt that upload has started
            int uploadStartReceipt = MyMessage.MSG_TYPE_USER_IMG_SEND_STARTED;
            if (mediaType == MyMessage.MSG_TYPE_VIDEO) {
                uploadStartReceipt = MyMessage.MSG_TYPE_USER_VIDEO_SEND_STARTED;
            } else if (mediaType == MyMessage.MSG_TYPE_FILE) {
                uploadStartReceipt = MyMessage.MSG_TYPE_USER_FILE_SEND_STARTED;
            }
            try {
                XMPPConnHelper.getXmppConnInstance().sendReceipt(msisdnOrId, -1L, uploadStartReceipt, null, false);
            } catch (Exception e) {
            }

            // The extension is appended when missing, so the server name built by
            // getFileNameFormatForUpload carries one.
            String currFileExtn = Utils.getFileExtn(sbFileName.toString(), false);
            if (currFileExtn == null || currFileExtn.isEmpty()) {
                currFileExtn = Utils.getFileExtn(Uri.parse(absoluteFilePath).toString(), true);
                if (currFileExtn != null) {
                    sbFileName.append("." + currFileExtn);
                }
            }

            // Returns the name under which the server holds the file, or null when the upload
            // failed.
            String uploadedFileName = uploadFile(
                    MessagesHelper.getMessageInstance().getFileNameFormatForUpload(sbFileName.toString()),
                    absoluteFilePath, mediaType, fileSize);
            if (uploadedFileName != null) {
                String attachmentDetails = absoluteFilePath + ":::" + uploadedFileName + ":::" + sbFileName
                        + ":::" + String.valueOf(fileSize);
                MessagesHelper.getMessageInstance().removeFromUploadInProgressList(assignedMsgId);
                EventsHandler.getEventHandlerInstance().invokeDataChanged(msisdnOrId, assignedMsgId, attachmentDetails, 1, MyMessage.MSG_TYPE_STATUS_UPLOADED, "CONV");
                return attachmentDetails;
            }

            // Upload failed, keep as pending
            MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, assignedMsgId, MyMessage.MSG_TYPE_STATUS_OUTBOX);
            MessagesHelper.getMessageInstance().removeFromUploadInProgressList(assignedMsgId);
            EventsHandler.getEventHandlerInstance().invokeDataChanged(msisdnOrId, assignedMsgId, null, 1, MyMessage.MSG_TYPE_STATUS_OUTBOX, "CONV");
            int uploadEndReceipt = MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED;
            if (mediaType == MyMessage.MSG_TYPE_VIDEO) {
                uploadEndReceipt = MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED;
            } else if (mediaType == MyMessage.MSG_TYPE_FILE) {
                uploadEndReceipt = MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED;
            }
            // Not wrapped in a try, so an exception here reaches uploadAttachment's catch, which
            // then cancels the message.
            XMPPConnHelper.getXmppConnInstance().sendReceipt(msisdnOrId, -1L, uploadEndReceipt, null, false);
        }
        return null;
    }

    /**
     * Sends the stored body as an XMPP message and then sends the matching "send stopped" receipt,
     * whose kind depends on the message type; a null body sends nothing.
     */
    private static void postUploadProcess(MyMessage msgToSend) {
        // Send Message, if attachment has been uploaded
        if (msgToSend.messageBody != null) {
            sendAttachmentAsMessage(msgToSend, msgToSend.messageBody);
            // Send receipt that upload is complete
            int remoteDelvRequest = MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED;
            // The image branch repeats the default; video and file select their own receipt kinds.
            if (msgToSend.msgType == MyMessage.MSG_TYPE_IMAGE) {
                remoteDelvRequest = MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED;
            } else if (msgToSend.msgType == MyMessage.MSG_TYPE_VIDEO) {
                remoteDelvRequest = MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED;
            } else if (msgToSend.msgType == MyMessage.MSG_TYPE_FILE) {
                remoteDelvRequest = MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED;
            }
            XMPPConnHelper.getXmppConnInstance().sendReceipt(msgToSend.getMessageUserName(),
                    -1L, remoteDelvRequest, null, false);
        }
    }



    /**
     * Returns the server-side name for the file, or null on failure or exception.
     */
    private static String uploadFile(String fileName, String attachmentUri, int mediaType, long lFileSize) {
        String uploadedUri = null;
        try {
            String strUri = null;
            // For files above 409600 bytes (400 KB), Utils.checkIfFileExists may return a name
            // that is used directly, so no upload happens.
            if (lFileSize > 409600L) { // check for an already uploaded copy of larger files
                strUri = Utils.checkIfFileExists(attachmentUri, lFileSize);
            }
            if (strUri != null) {
                uploadedUri = strUri;
            } else {
                // Uploads to server folder "cc"; on success the name sent in the header doubles as
                // the uploaded name.
                boolean isUploaded = executeUpload(fileName, attachmentUri, "cc");
                uploadedUri = isUploaded ? fileName : null;
            }
        } catch (Exception ex) {
            uploadedUri = null;
        }
        return uploadedUri;
    }

    /**
     * Posts the file as one multipart part, with up to uploadCount attempts; returns true only
     * when the final response code is HTTP 200.
     */
    public static boolean executeUpload(String uploadFileName, String uriImg, String folderName) {

        // The boundary must match the one in the Content-Type header, and the body closes with
        // "--" + boundary + "--".
        String boundary = "*****";
        String twoHypens = "--";
        String newline = "\r\n";
        NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext);

        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream fileInputStream = null;
        long fileSize = 0;
        try {
            // The resolver is tried first; if it throws, the stream stays null and the string is
            // treated as a plain file path below.
            parcelFileDescriptor =
                    XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().openFileDescriptor(Uri.parse(uriImg), "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fileInputStream = new FileInputStream(fileDescriptor);
            // available() on the fresh stream is used as the file size.
            fileSize = fileInputStream.available();
        } catch (Exception e) {
            fileInputStream = null;
        }

        long uploadCount = 1;
        try {
            if (fileSize < 1) {
                File fleInExtRootDir = new File(uriImg);
                if (fleInExtRootDir != null && fleInExtRootDir.exists()) {
                    fileInputStream = new FileInputStream(fleInExtRootDir);
                    fileSize = fleInExtRootDir.length();
                }
            }
            if (fileSize < 1) {
                return false;
            }

            // Up to 2 MB allows 1 attempt; above that, size / 2 MB in whole units, e.g. 5 MB
            // allows 2 attempts and 3 MB allows 1.
            if (fileSize > 2097152L) { //2MB
                uploadCount = fileSize / 2097152L;
            }
            // Chunks are at most 204800 bytes (200 KB); the first chunk is read once before the
            // loop and reread from position 0 before each retry.
            int bufferSize = Math.min(fileInputStream.available(), (100 * 1024 * 2));
            byte[] buffer = new byte[bufferSize];
            int currentUploadSize = fileInputStream.read(buffer, 0, bufferSize);
            int currCount = 0;
            boolean retry = true;
            DataOutputStream outStream = null;
            HttpsURLConnection connection = null;
            // Each attempt opens a fresh HTTPS connection using the app's SSL context wrapped in
            // NoSSLv3SocketFactory.
            while (currCount < uploadCount && retry) {
                try {
                    SSLContext sslContext = Utils.getSSLContext();
                    URL url = new URL(Utils.getSaveAttachment_SSL_URL());
                    connection = (HttpsURLConnection) url.openConnection();
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslSocketFactory));
                    connection.setDoOutput(true);    // Allow POST
                    connection.setUseCaches(false);
                    // Chunked streaming sends the body without a fixed Content-Length, so the file
                    // need not be held in memory.
                    connection.setChunkedStreamingMode(Utils.getChunkedStreamingSize());
                    // Connect timeout grows per 10MB of file size
                    Integer fileSizeIn10MB = Integer.valueOf(String.valueOf(fileSize / 10485760L));
                    Integer connTimeOut = 180000;
                    if (fileSizeIn10MB > 0) {
                        connTimeOut = connTimeOut * fileSizeIn10MB;
                    }
                    connection.setConnectTimeout(connTimeOut);
                    connection.setRequestMethod("POST");        // HTTP POST method
                    connection.setRequestProperty("Connection", "Keep-Alive");    // Connection must be keep-alive
                    StringBuilder sbHeader = new StringBuilder();
                    sbHeader.append("multipart/form-data");
                    sbHeader.append(";");
                    sbHeader.append("boundary=");
                    sbHeader.append(boundary);
                    connection.setRequestProperty("Content-Type", sbHeader.toString());
                    // The server reads the target folder, the stored file name and the client key
                    // from these custom headers.
                    connection.setRequestProperty("fpathsvr", folderName);
                    connection.setRequestProperty("attachmentfilename", uploadFileName);
                    connection.setRequestProperty("clkey", CLIENT_KEY);
                    outStream = new DataOutputStream(connection.getOutputStream());
                    outStream.writeBytes(twoHypens + boundary + newline);
                    // The part's filename attribute carries the source Uri or path string, not the
                    // upload name.
                    outStream.writeBytes("Content-Disposition: form-data; name=" + "\"uploadedfile\"" + ";filename=" + "\"" + uriImg + "\"" + newline);
                    outStream.writeBytes(newline);
                    //send data
                    while (currentUploadSize > 0) {
                        try {
                            outStream.write(buffer, 0, currentUploadSize);
                        } catch (OutOfMemoryError e) {
                            fileInputStream.close();
                            parcelFileDescriptor.close();
                            return false;
                        }
                        bufferSize = Math.min(fileInputStream.available(), (100 * 1024 * 2));
                        currentUploadSize = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    // The whole body was written, so the loop ends and the response is read below.
                    retry = false;
                } catch (IOException e) {
                    // An I/O error marks the attempt for retry; any other exception closes
                    // everything and fails.
                    retry = true;
                } catch (Exception e) {
                    try {
                        fileInputStream.close();
                    } catch (Exception ex) {
                    }
                    try {
                        parcelFileDescriptor.close();
                    } catch (Exception ex) {
                    }
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }

                // Waits 10 seconds before the next attempt; if interrupted, the loop restarts
                // without counting this attempt.
                if (retry) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        continue;
                    }

                    currCount++;
                    // If attempts remain, the old connection is dropped and the file is rewound to
                    // position 0 so the next attempt resends the whole file.
                    if (currCount < uploadCount) {
                        outStream = null;
                        if (connection != null) {
                            connection.disconnect();
                        }
                        fileInputStream.getChannel().position(0);
                        bufferSize = Math.min(fileInputStream.available(), (100 * 1024 * 2));
                        currentUploadSize = fileInputStream.read(buffer, 0, bufferSize);
                        continue;
                    }
                    //Retry - Exceeded maximum count
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        parcelFileDescriptor.close();
                    } catch (Exception e) {
                    }
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }

            }
            // The closing boundary ends the multipart body; getResponseCode then completes the
            // request and reads the status.
            outStream.writeBytes(newline);
            outStream.writeBytes(twoHypens + boundary + twoHypens + newline);
            boolean isUploaded = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // Each resource is closed separately, so a failure on one does not keep the others
            // open.
            try {
                fileInputStream.close();
            } catch (Exception e) {
            }
            try {
                parcelFileDescriptor.close();
            } catch (Exception e) {
            }
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
            }
            return isUploaded;
        } catch (Exception e) {
            return false;
        }
    }

    // Returns null on failure or when the video is sent for compression
    private static String[] saveCopyForUpload(String currUserName,
                                              MyContact currContact, boolean isNewChat, int currFileType, long fileSize,
                                              String filePath, String fileName, long assignedMsgId, MyMessage msgToSend) {
        Uri memorisedUri = Uri.parse(filePath);
        Context parentContext = XMPPConnHelper.getXmppConnInstance().appContext;
        try {
            // Check if already have persistent permission to this file
            boolean hasPersistentPermissionForFile = false;
            // A persisted read grant whose Uri matches filePath (ignoring case) means the picked
            // Uri stays readable, so no copy is made.
            List<UriPermission> listPersistentPermissions = parentContext.getContentResolver().getPersistedUriPermissions();
            if (listPersistentPermissions.size() > 0) {
                for (UriPermission permission :listPersistentPermissions) {
                    if (permission.isReadPermission()) {
                        if (permission.getUri().toString().equalsIgnoreCase(filePath)) {
                            hasPersistentPermissionForFile = true;
                            break;
                        }
                    }
                }
            }
            if (hasPersistentPermissionForFile) {
                // Even with a grant, a video above the uncompressed limit goes to compression and
                // null is returned.
                if (currFileType == MyMessage.MSG_TYPE_VIDEO) { // video
                    if (fileSize > MyMessage.VIDEO_UNCOMPRESSED_SIZE_LIMIT) {
                        //prepare compressed video, over call
                        compressVideo(parentContext, currUserName, currContact, fileName, currFileType,
                                filePath, fileSize, isNewChat, assignedMsgId, msgToSend);
                        return null;
                    }
                }

                // No need to save to internal folder or do processing
                return new String[]{filePath, fileName, String.valueOf(fileSize)};
            }

            // Copies go to the outgoing attachments folder under Utils.GetRootDirectory(); if the
            // folder still does not exist after mkdirs, null is returned.
            File mydir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Attachments/Outgoing");
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            if (!mydir.exists()) {
                return null;
            }

            // When copyToOutgoing is true, the file is copied into the Outgoing folder below.
            // That applies to images and files up to 60 MB and videos up to 40 MB. Larger videos
            // go to compression instead, and larger files of other types are returned unchanged.
            boolean copyToOutgoing = false;
            if (currFileType == MyMessage.MSG_TYPE_IMAGE && fileSize <= MyMessage.ATTACH_SIZE_LIMIT) {
                copyToOutgoing = true;
            } else if (currFileType == MyMessage.MSG_TYPE_FILE && fileSize <= MyMessage.ATTACH_SIZE_LIMIT) {
                copyToOutgoing = true;
            } else if (currFileType == MyMessage.MSG_TYPE_VIDEO && fileSize <= MyMessage.VIDEO_UNCOMPRESSED_SIZE_LIMIT) {
                copyToOutgoing = true;
            }
            // Over-limit videos are compressed; over-limit images and files are returned as
            // picked, and continueWithUpload later rejects them by size.
            if (!copyToOutgoing) { // need compression on files OR, video file compression over call
                if (currFileType == MyMessage.MSG_TYPE_VIDEO) {
                    //prepare compressed video, over call
                    compressVideo(parentContext, currUserName, currContact, fileName, currFileType,
                            filePath, fileSize, isNewChat, assignedMsgId, msgToSend);
                    return null;
                } else {
                    return new String[]{filePath, fileName, String.valueOf(fileSize)};
                }
            }

            ParcelFileDescriptor parcelFileDescriptor = null;
            FileInputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                FileDescriptor fileDescriptor = null;
                // The copy below runs only when the resolver opened the Uri; if only the
                // plain-file fallback worked, the picked path is returned unchanged.
                try {
                    parcelFileDescriptor = parentContext.getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                } catch (FileNotFoundException e) {
                }
                if (fileDescriptor != null) {
                    inputStream = new FileInputStream(fileDescriptor);
                } else {
                    File attachementFile = new File(filePath);
                    if (attachementFile != null && attachementFile.exists()) {
                        inputStream = new FileInputStream(attachementFile);
                    }
                }

                if (fileDescriptor != null) {
                    // Save a copy
                    StringBuilder sbFileName = new StringBuilder();
                    Random random = new Random();
                    String strFileExtn = Utils.getFileExtn(fileName, false);
                    if (strFileExtn != null && !strFileExtn.isEmpty()) {
                        int extnIndex = fileName.indexOf(strFileExtn);
                        if (extnIndex > 0) {
                            sbFileName.append(fileName.substring(0, extnIndex - 1));
                            sbFileName.append(String.valueOf(random.nextInt(1000)));
                            sbFileName.append(".");
                            sbFileName.append(strFileExtn);
                        } else {
                            // With the extension found at index 0, or not found, the number
                            // follows the whole name, then a dot and the extension value as
                            // returned.
                            sbFileName.append(fileName);
                            sbFileName.append(String.valueOf(random.nextInt(1000)));
                            sbFileName.append(".");
                            sbFileName.append(strFileExtn);
                        }
                    } else {
                        sbFileName.append(fileName);
                        sbFileName.append(String.valueOf(random.nextInt(1000)));
                        sbFileName.append(".");
                        sbFileName.append(strFileExtn);
                    }

                    File myFile = new File(mydir.getAbsolutePath(), sbFileName.toString());
                    fileOutputStream = new FileOutputStream(myFile);
                    // Copies in 4096-byte blocks until end of stream.
                    byte[] dataBuffer = new byte[4096];
                    int readByte;
                    while ((readByte = inputStream.read(dataBuffer)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, readByte);
                    }
                    fileOutputStream.close();
                    // Once the copy exists, the persisted grant on the picked Uri is no longer
                    // needed; errors releasing it are ignored.
                    try {
                        parentContext.getContentResolver()
                                .releasePersistableUriPermission(memorisedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                    }

                    // The copy is exposed through FileProvider with the app's authority, and its
                    // own length is returned as the size.
                    String authority = parentContext.getString(R.string.file_provider_authority);
                    Uri uriFileInAppStorage = FileProvider.getUriForFile(parentContext, authority, myFile);
                    inputStream.close();
                    parcelFileDescriptor.close();
                    if (uriFileInAppStorage != null) {
                        // The display name returned is the picked file's name, not the name of the
                        // copy.
                        return new String[]{uriFileInAppStorage.toString(), fileName, String.valueOf(myFile.length())};
                    } else {
                        return new String[]{filePath, fileName, String.valueOf(fileSize)};
                    }
                } else { // file not found, so return REAL FILE Uri for upload
                    return new String[]{filePath, fileName, String.valueOf(fileSize)};
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        } catch (Exception e) {
        }
        // Reached after any caught exception, which the caller treats as a failed preparation.
        return null;
    }

    /**
     * Compresses the video into the outgoing folder and leaves the rest of the send to the
     * listener built by videoCompressionListener.
     */
    private static void compressVideo(Context currContext, String currUserName, MyContact currContact,
                                      String fileName, int currFileType, String filePath, long fileSize,
                                      boolean isNewChat, long assignedMsgId, MyMessage msgToSend) {
        File mydir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Attachments/Outgoing");
        if (!mydir.exists()) {
            mydir.mkdirs();
        }
        Random random = new Random();
        // The output name is a random 0–999 prefix joined to the picked name, e.g. "42clip.mp4".
        File newFile = new File(mydir.getAbsolutePath(), String.valueOf(random.nextInt(1000)).concat(fileName));

        // Compress video, upload is started once compression completes
        final Uri uriOfCompressedVideo = Uri.fromFile(newFile);
        VideoCompress.CompressListener videoCompressionListener =
                videoCompressionListener(currUserName, currContact, currFileType,
                        uriOfCompressedVideo, fileSize, isNewChat, assignedMsgId, msgToSend);
        // Uses the library's low-quality setting; start, success and failure are reported through
        // the listener.
        VideoCompress.compressVideoLow(currContext, filePath, newFile.getAbsolutePath(), videoCompressionListener);
    }

    /**
     * Builds the callbacks that finish a compressed-video send: on success the compressed file is
     * recorded and uploaded on a new thread; on failure the message is cancelled.
     */
    private static VideoCompress.CompressListener videoCompressionListener(String currMsisdn, MyContact currContact, int currFileType,
                                                                           Uri uriOfCompressedVideo, long sizeOfOrigFile, boolean isNewChat,
                                                                           long assignedMsgId, MyMessage msgToSend) {
        return new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Compressing video before upload");
            }

            @Override
            public void onSuccess() {
                try {
                    Thread uploadCompressedVideoThread = new Thread() {
                        public void run() {
                            try {
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Video is compressed, starting Upload now");

                                ParcelFileDescriptor parcelFileDescriptor = null;
                                boolean isFileAvailable = false;
                                // Opening the compressed file through the resolver only checks
                                // readability; if it fails, the code goes on and uses the file
                                // path directly.
                                try {
                                    parcelFileDescriptor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver()
                                            .openFileDescriptor(uriOfCompressedVideo, "r");
                                    isFileAvailable = true;
                                } catch (FileNotFoundException e) {
                                }
                                // Check that the compressed file can be read
                                if (isFileAvailable) {
                                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                    FileInputStream inputStream = new FileInputStream(fileDescriptor);
                                    inputStream.available();
                                    inputStream.close();
                                    parcelFileDescriptor.close();
                                }

                                String path = uriOfCompressedVideo.getPath();
                                File file = new File(path);
                                // Uses the compressed file's length, falling back to the picked
                                // file's size when the length reads as 0.
                                long fileSize = file.length() > 0 ? file.length() : sizeOfOrigFile;

                                StringBuilder sbMsgBody = new StringBuilder();
                                sbMsgBody.append(uriOfCompressedVideo.toString());
                                sbMsgBody.append(":::");
                                sbMsgBody.append(file.getName());
                                sbMsgBody.append(":::");
                                sbMsgBody.append(fileSize);

                                // The row and the pending entry take the body uri:::name:::size of
                                // the compressed file.
                                updateUploadStatus(currMsisdn, assignedMsgId, MyMessage.MSG_TYPE_STATUS_OUTBOX, sbMsgBody.toString());
                                // A copy carries the new body, so the msgToSend object held by the
                                // earlier steps is left unchanged.
                                MyMessage msgToSend_Copy = msgToSend.copy();
                                msgToSend_Copy.messageBody = sbMsgBody.toString();

                                boolean currIsAppOnline = Utils.AppIsOnline ? true : Utils.IsInternetAvailable();
                                PendingMessage pendingMsg = new PendingMessage();
                                pendingMsg.setMessage(msgToSend_Copy);
                                pendingMsg.setContactType(currContact.contactType);
                                pendingMsg.setPingStatus(msgToSend_Copy.getPingStatus());
                                // The pending entry is added with a skip counter of 1 before the
                                // online check, so it exists whether or not the upload starts now.
                                pendingMsg.setSkipCounter(1);
                                MessagesHelper.getMessageInstance().addPendingMsg(pendingMsg);
                                // Online: upload now and clear the busy flag; offline: leave the
                                // in-progress list and broadcast outbox status.
                                if (currIsAppOnline) {
                                    uploadAttachment(msgToSend_Copy);
                                    Utils.userPingUnderProcess = false;
                                } else {
                                    // No Internet available, keep as pending message
                                    MessagesHelper.getMessageInstance().removeFromUploadInProgressList(msgToSend_Copy.messageID);
                                    EventsHandler.getEventHandlerInstance().invokeStatusChanged(currMsisdn, msgToSend_Copy.messageID,
                                            1, MyMessage.MSG_TYPE_STATUS_OUTBOX, "ALL");
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    uploadCompressedVideoThread.start();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFail() {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while compressing video, could not upload. Please try again");

                MessagesHelper.getMessageInstance().removeFromUploadInProgressList(assignedMsgId);
                MessagesHelper.getMessageInstance().updatePendingMsgStatus(currMsisdn, assignedMsgId, MyMessage.MSG_TYPE_SEND_CANCELLED);
                DbHelper.getDbHelperInstance().updateUserMessageStatus(assignedMsgId, null, MyMessage.MSG_TYPE_SEND_CANCELLED, 1, currMsisdn, false, -1L);
            }

            @Override
            public void onProgress(float percent) {
            }
        };
    }


    /**
     * Writes the new body and status to the database first, then to the in-memory pending entry if
     * one exists; returns false only when that entry has no message or an exception occurs.
     */
    private static boolean updateUploadStatus(String msisdnOrId,
                                              long assignedMsgId, int uploadStatus, String updatedMessageBody) {
        boolean isUpdateDone = true;
        try {
            // Update DB
            DbHelper.getDbHelperInstance().updateAttachmentUploadStatus(assignedMsgId, updatedMessageBody, uploadStatus);

            // then update RAM Hashmap
            String fullID = String.valueOf(assignedMsgId) + msisdnOrId;
            PendingMessage pendingMsg = MessagesHelper.getMessageInstance().hmPendingMessages.get(fullID);
            // With no pending entry only the database copy needed updating, so this counts as
            // success.
            if (pendingMsg == null) {
                return true;
            }
            MyMessage msgToSend = pendingMsg.getMessage();
            if (msgToSend == null) {
                return false;
            }
            msgToSend.setMessageBody(updatedMessageBody);
            msgToSend.setPingStatus(uploadStatus);
            pendingMsg.setPingStatus(uploadStatus);
        } catch (Exception e) {
            isUpdateDone = false;
        }
        return isUpdateDone;
    }

    /**
     * Downloads an incoming attachment into the incoming folder, stores its local path in the
     * message row, and returns the new body, or null when permission, download or the row update
     * fails.
     */
    public static String downloadAttachment(long intMsgId, int mediaType,
                                            String strUri, String tempStorageFolderName, String strMsgBody) {

        String uploadedFileUri = null;
        // From API 23 the storage permission must be granted at runtime; without it the user is
        // asked via toast and nothing is downloaded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheck = XMPPConnHelper.getXmppConnInstance().appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to download and try again");
                return null;
            }
        }

        // tempStorageFolderName is used as the final file name inside the incoming folder.
        String absoluteFilePath = executeDownload(strUri, "NuWay/Attachments/Incoming", tempStorageFolderName);
        if (absoluteFilePath != null) { // download is complete
            // Removed from the download in-progress list only after a successful download.
            MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(intMsgId);
            // Update file path details in DB
            long numAffectedRows = -1;
            // Video and file bodies use ":::" separators; other types use commas and end with
            // ",x", e.g. "/dir/a.jpg,srv.jpg,body,x".
            if (mediaType == MyMessage.MSG_TYPE_VIDEO || mediaType == MyMessage.MSG_TYPE_FILE) {
                uploadedFileUri = absoluteFilePath + ":::" + strUri + ":::" + strMsgBody;
            } else {
                uploadedFileUri = absoluteFilePath + "," + strUri + "," + strMsgBody + ",x";
            }
            numAffectedRows = DbHelper.getDbHelperInstance()
                    .updateDownloadedAttachmentFilePath(intMsgId, uploadedFileUri);
            // If no row was updated, null is returned even though the downloaded file stays on
            // disk.
            if (numAffectedRows <= 0) {
                uploadedFileUri = null;
            }
            try {
                //scan file to add to device gallery so that downloaded images show in gallery
                MediaScannerConnection.scanFile(XMPPConnHelper.getXmppConnInstance().appContext, new String[]{absoluteFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {

            }
        }
        return uploadedFileUri;
    }

    /**
     * Fetches the server file named fileName into DestinationFolder/finalFileName, resuming from
     * any partial file with a Range header; returns the absolute path, or null.
     */
    public static String executeDownload(String fileName, String DestinationFolder, String finalFileName) {

        // The initial attempt limit is 5, replaced after the first response by the size-based
        // value below.
        long retryCount = 5;
        int currCount = 0, offSet = 0;

        boolean retry = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpsURLConnection connection = null;
        String absoluteFilePath;
        File myFile;

        try {
            // Prepare final file
            File mydir = new File(Utils.GetRootDirectory().getAbsolutePath(), DestinationFolder);
            if (!mydir.exists()) {
                if (!mydir.mkdirs()) {
                    return null;
                }
            }
            // The canonical-path check keeps the target inside the destination folder; a name such
            // as "../x" resolves outside it and returns null.
            absoluteFilePath = mydir.getAbsolutePath() + "/" + finalFileName;
            myFile = new File(absoluteFilePath);
            String baseDirPath = mydir.getCanonicalPath() + File.separator;
            if (!myFile.getCanonicalPath().startsWith(baseDirPath)) {
                return null;
            }
            // A partial file left by an earlier attempt sets the offset from which to resume.
            if (myFile.exists()) {
                offSet = (int) myFile.length();
            }
        } catch (Exception e) {
            return null;
        }

        while (currCount < retryCount && retry) {
            try {
                URL url = new URL(Utils.getDownloadAttachment_SSL_URL());
                SSLContext sslContext = Utils.getSSLContext();
                if (sslContext == null) {
                    return null;
                }

                connection = (HttpsURLConnection) url.openConnection();

                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslSocketFactory));
                // Both connect and read time out after 180000 ms (3 minutes).
                connection.setConnectTimeout(180000);
                connection.setReadTimeout(180000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/html");
                connection.setRequestProperty("attachmentfilename", fileName);
                connection.setRequestProperty("clkey", CLIENT_KEY);
                // Resume from previous download
                if (myFile.exists()) {
                    // Requests bytes from the current offset onward, e.g. "bytes=1048576-" after 1
                    // MB is on disk.
                    connection.setRequestProperty("Range", "bytes=" + offSet + "-");
                }
                connection.connect();
                // Sends the request; the status code is not inspected, and an error status
                // surfaces when the body is read.
                connection.getResponseCode();

                String downloadFileLength = connection.getHeaderField("content-length");
                // Retry limit follows the download size in 2MB blocks
                retryCount = Long.valueOf(downloadFileLength) / 2097152L;
                inputStream = connection.getInputStream();

                // Appends when resuming from a non-zero offset, otherwise overwrites.
                outputStream = new FileOutputStream(myFile, offSet > 0);

                int bufferSize = Integer.valueOf(downloadFileLength);
                NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext);
                // Reads in blocks of at most 204800 bytes (200 KB), or the content length if
                // smaller.
                byte[] buffer = new byte[Math.min(bufferSize, (100 * 1024 * 2))];
                int currData;
                while ((currData = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, currData);
                }
                retry = false;
            } catch (MalformedURLException e) {
                return null;
            } catch (ProtocolException e) {
                return null;
            } catch (IOException e) {
                // retry after a pause
            } catch (Exception e) {
                return null;
            }
            if (retry) {
                try {
                    // Waits 5 seconds between attempts; if interrupted, the loop restarts without
                    // counting.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    continue;
                }
                currCount++;
                if (currCount >= retryCount) { //Retry - Exceeded maximum count
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                    return null;
                } else { // Clear old connection and reconnect
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            if (Utils.isDebugOn) {
                                Utils.sbTestGlobal.append("DisconnectUrlConn\n");
                            }
                        }
                    }
                    connection = null;
                    // The next attempt resumes from however many bytes are now in the file.
                    offSet = (int) myFile.length();
                }
            }
        }

        String downloadedFilePath = null;
        try {
            // The file is mapped to a FileProvider Uri and, on API 29 and above, a persistable
            // read grant is requested, ignoring errors.
            String authority = XMPPConnHelper.getXmppConnInstance().appContext.getString(R.string.file_provider_authority);
            Uri uriFileInAppStorage = FileProvider.getUriForFile(XMPPConnHelper.getXmppConnInstance().appContext,
                    authority, myFile);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                try {
                    ContentResolver resolver = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver();
                    resolver.takePersistableUriPermission(uriFileInAppStorage,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                } catch (Exception ex) {
                }
            }

            try {
                outputStream.close();
            } catch (Exception e) {
            }
            // The path is returned only if the FileProvider lookup did not throw.
            downloadedFilePath = absoluteFilePath;
        } catch (Exception e) {
        }

        try {
            // Closed separately so a null stream or connection, or a failure on one, does not stop
            // the other from being closed.
            inputStream.close();
        } catch (Exception e) {
        }
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
        return downloadedFilePath;
    }

    /**
     * Queues the message as pending and sends it over XMPP, adding a serialized thumbnail for
     * images; on success marks it sent in memory, in the database and in the UI. Returns true only
     * when the send succeeded.
     */
    public static boolean sendAttachmentAsMessage(MyMessage msgToSend, String messageInfo) {
        boolean bFlag = false;

        try {
            String msisdnOrId = msgToSend.getMessageUserName();
            // An unknown contact makes this lookup throw, which is caught and returns false.
            int contactType = MessagesHelper.getMessageInstance().getContact(msisdnOrId).contactType;

            // Prepare message body differently for Image (include thumbnail image), file (no thumbnail)
            String currMessageBody = messageInfo;
            if (msgToSend.getMsgType() == MyMessage.MSG_TYPE_IMAGE) {
                String[] arrMessageValues = msgToSend.messageBody.split(":::");
                // For image bodies not starting with "xx", the thumbnail is serialized together
                // with the path taken from the first ":::" or "," field and appended as a further
                // ":::" field.
                if (messageInfo.indexOf("xx") != 0) {
                    String imagePath = null;
                    if (messageInfo.indexOf(":::") > 0) {
                        imagePath = messageInfo.split(":::")[0];
                    } else if (messageInfo.indexOf(",") > 0) {
                        imagePath = messageInfo.split(",")[0];
                    }
                    String strByteArrayAsJson = MessagesHelper.getMessageInstance().convertByteArrayJson(msgToSend.getImage(), 1, imagePath, 0L);
                    if (strByteArrayAsJson != null) {
                        currMessageBody = messageInfo + ":::" + strByteArrayAsJson;
                    } else {
                        // Without a serialized thumbnail the image message is not sent at all.
                        currMessageBody = null;
                    }
                }
            }

            if (currMessageBody != null) {
                msgToSend.messageBody = currMessageBody; // updated without thumbnail for message types other than Image(..)
                PendingMessage pendingMsg = new PendingMessage();
                pendingMsg.setMessage(msgToSend);
                pendingMsg.setContactType(contactType);
                pendingMsg.setPingStatus(msgToSend.getPingStatus());
                MessagesHelper.getMessageInstance().addPendingMsg(pendingMsg);
                // The pending entry is added before sending, so it stays queued if sendMessage
                // fails or throws.
                boolean isMessageSent = XMPPConnHelper.getXmppConnInstance().sendMessage(pendingMsg, true);
                if (isMessageSent) {
                    long currIntMessageID = msgToSend.getMessageID();
                    MessagesHelper.getMessageInstance().updatePendingMsgStatus(msisdnOrId, currIntMessageID, MyMessage.MSG_TYPE_STATUS_SENT);
                    // Cleared after a successful send; processAttachment had set it when inserting
                    // the row.
                    Utils.HasPendingMsg = false;

                    DbHelper.getDbHelperInstance().updateUserMessageStatus(currIntMessageID, null,
                            MyMessage.MSG_TYPE_STATUS_SENT, 1, msisdnOrId, false, -1L);
                    //------- Show status ticks
                    EventsHandler.getEventHandlerInstance().invokeStatusChanged(msisdnOrId, currIntMessageID,
                            1, MyMessage.MSG_TYPE_STATUS_SENT, "ALL");
                    bFlag = true;
                }
            }
        } catch (Exception e) {
            bFlag = false;
        }

        return bFlag;
    }
}
