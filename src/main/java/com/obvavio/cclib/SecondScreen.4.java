package com.obvavio.cclib;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.obvavio.cclib.adapter.CustomConvAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

public class SecondScreen extends AppCompatActivity implements View.OnClickListener, Events, IEventsProgressInd,
        IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry, CustomConvAdapter.EventsListener {
    private static ArrayList<MyMessage> messages;
    private static String userWhoSentMsg;
    private static boolean isSetAsImportant = false;
    private static String replyTextAt;
    private static String txtOfMsgRepliedTo;
    private static long idOfMsgRepliedTo;
    private static long idOfOrigPost;
    /**
     * -1 means no reply is in progress. 81 marks a reply to an enquiry.
     */
    private static int typeofMsgRepliedTo = -1;
    private static MyRunnable runnable;
    /**
     * Starts above the threshold of 3 so the first timer tick requests online status.
     */
    private static long lastOnlineStatusUpdate = 4;
    private static SparseBooleanArray selectedItemsList = new SparseBooleanArray();
    private ListView lstConvList;
    private MyThread tDeleteFromDb;
    private CustomConvAdapter convViewAdapter;
    private Uri uriCameraPic;
    private File cameraPicFile;

    private void startCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        File imagesFolder = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Attachments/Outgoing");
        if (!imagesFolder.exists())
            imagesFolder.mkdirs();

        // The file is named after the current time in milliseconds, so each capture gets its own
        // file.
        cameraPicFile = new File(imagesFolder.getAbsolutePath(), System.currentTimeMillis() + ".jpg");

        uriCameraPic = FileProvider.getUriForFile(SecondScreen.this, getResources().getString(R.string.file_provider_authority), cameraPicFile);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uriCameraPic);
        // With EXTRA_OUTPUT set, the camera writes the full image to cameraPicFile. The result
        // comes back in onActivityResult under this request code.
        this.startActivityForResult(intent, 1439);
    }

    private void checkLastMsgStatus() {
        // Runs only once a last message id and time are both known.
        if (MessagesHelper.getMessageInstance().getLastMsgID() > 0 && MessagesHelper.getMessageInstance().getLastMsgTime() > 0) {
            try {
                Intent reqOnlineStatusIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ReqAmOnlineNotifService.class);
                reqOnlineStatusIntent.putExtra("un", MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                reqOnlineStatusIntent.putExtra("msgid", MessagesHelper.getMessageInstance().getLastMsgID());
                XMPPConnHelper.getXmppConnInstance().appContext.startService(reqOnlineStatusIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void getStickyNote(WeakReference<Activity> activityWeakReference) {
        String stickyNote = DbHelper.getDbHelperInstance().getSticker(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
        // A sticky note is stored as parts joined by ":::", and only the second part is shown.
        // "a:::Buy milk" shows "Buy milk". Without a separator nothing is shown.
        String[] stickyNoteParts = stickyNote.split(":::");
        if (stickyNoteParts.length > 1 && activityWeakReference != null) {
            View lytPostItNote = activityWeakReference.get().findViewById(R.id.lytPostItNote);
            TextView lblPostItNote = activityWeakReference.get().findViewById(R.id.lblPostItNote);
            SecondScreen.showStickyNote(stickyNoteParts[1], lytPostItNote, lblPostItNote);
        }
    }

    private static void showStickyNote(final String stickyNote, final View lytPostItNote, final TextView lblPostItNote) {
        // Views are touched only on the main looper because this can be reached from a worker
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lytPostItNote != null && lblPostItNote != null) {
                        lytPostItNote.setVisibility(View.VISIBLE);
                        lblPostItNote.setText(stickyNote);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeStickyNote(String userName) {
        DbHelper.getDbHelperInstance().removeStickyNote(userName);
    }

    private static void requestOnlineStatus(String userName) {
        try {
            // Failures are dropped so a failed request does not end the timer task's run.
            XMPPConnHelper.getXmppConnInstance().sendReceipt(userName, -1L, 10, null, true);
        } catch (Exception ignored) {
        }
    }

    private TimerTask getTimerTaskForOnlineStatusFreq() {
        return new TimerTask() {
            @Override
            public void run() {
                lastOnlineStatusUpdate++;
                // A request goes out only on ticks where the counter has passed 3. The counter
                // starts at 4, so the first tick already sends one.
                if (lastOnlineStatusUpdate > 3) {
                    // Each request gets its own background HandlerThread. It quits right after its
                    // single posted task, so the thread ends once the request is made.
                    HandlerThread hndThProcess = new HandlerThread("ReqOnlStatus2", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    hndThProcess.start();

                    new android.os.Handler(hndThProcess.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                                SecondScreen.requestOnlineStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                            }
                            hndThProcess.quitSafely();
                        }
                    });
                }
            }
        };
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    private void getNextSet() {
        // Older messages are fetched only once 40 or more are loaded. With fewer, nothing is
        // requested.
        if (messages.size() >= 40) {
            MyThread tRefreshingChatList = new MyThread();
            tRefreshingChatList.callType = 7;
            tRefreshingChatList.start();
        }
    }

    private void showReplySection(View who) {
        try {
            ViewGroup.MarginLayoutParams mrgParams = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
            if (who != null) {
                // The list's bottom margin becomes the reply section's measured height plus 50 px
                // so the last rows stay visible above it. A height of 120 gives 170. Before layout
                // the measured height is 0, so only the 50 applies.
                mrgParams.bottomMargin = (who.getMeasuredHeight() + 50);
                lstConvList.setLayoutParams(mrgParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeReplySection(View who, View headerColor) {
        try {
            // Reply state is reset first so it is cleared even if the layout work below throws.
            resetReplyAttrs();

            ViewGroup.MarginLayoutParams mrgParams = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
            mrgParams.bottomMargin = 0;
            lstConvList.setLayoutParams(mrgParams);
            if (who != null) {
                who.setVisibility(View.GONE);
                ImageView imgThumbnail = who.findViewById(R.id.imageReceived);
                if (imgThumbnail != null)
                    imgThumbnail.setImageDrawable(null);
            }
            if (headerColor != null)
                headerColor.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendPing(String message) {
        MyContact receiver = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        if (receiver == null) return;

        String toUser = receiver.userName;

        if (MessagesHelper.getMessageInstance().getContact(toUser) == null) {
            MessagesHelper.getMessageInstance().addContact(receiver);
        }

        StringBuilder msgToBeSent = new StringBuilder();

        // Direct messages to this user name are refused. The toast sends the user to reply to a
        // specific enquiry instead. The contact may already have been added above.
        if (toUser.equalsIgnoreCase("180068929")) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please select an enquiry and use the Reply option to respond to that user.");
            return;
        }

        int typeOfMsg = 0;

        // replying to an enquiry (81) sends an enquiry response (83)
        if (typeofMsgRepliedTo == 81) {
            // An enquiry response carries the enquiry text, then ":::", then the reply. "Price?"
            // and "10" become "Price?:::10".
            msgToBeSent.append(txtOfMsgRepliedTo + ":::" + message);
            typeOfMsg = 83;
        } else
            msgToBeSent.append(message);

        MessagesHelper.getMessageInstance().sendPing(receiver, toUser, msgToBeSent.toString(),
                typeOfMsg, isSetAsImportant,
                null, null, idOfMsgRepliedTo,
                idOfOrigPost, userWhoSentMsg, txtOfMsgRepliedTo, replyTextAt, typeofMsgRepliedTo);

        // Importance and the original post id apply to one message only and are cleared after each
        // send.
        isSetAsImportant = false;
        idOfOrigPost = -1;

        // Reply fields are reset only when a reply was in progress. typeofMsgRepliedTo is -1
        // otherwise.
        if (typeofMsgRepliedTo > -1)
            resetReplyAttrs();
    }

    private static void blockContact() {
        boolean isSuccess;
        // Toggles the block state from the contact's current isBlocked flag.
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked) {
            isSuccess = XMPPConnHelper.getXmppConnInstance().unBlockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

            if (isSuccess) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is unblocked");

                // The shared runnable reads runCategory when it runs, so the value is set right
                // before each post: 3 after an unblock, 4 after a block.
                runnable.runCategory = 3;
                new Handler(Looper.getMainLooper()).post(runnable);
            } else
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");
        } else {
            isSuccess = XMPPConnHelper.getXmppConnInstance().blockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

            if (isSuccess) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is blocked");
                runnable.runCategory = 4;
                new Handler(Looper.getMainLooper()).post(runnable);
            } else
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
        }
    }

    private static void setMessagesAsRead() {
        try {
            MyContact selectedContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
            if (selectedContact == null) return;

            String userName = selectedContact.userName;

            SQLiteDatabase db = DbHelper.getDbHelperInstance().getReadableDatabase();
            StringBuilder query = new StringBuilder();

            query.append("Select msgIdFromOrigin, msgtype, status FROM user_messages WHERE username = ? AND msgdirection = 0");

            // The unread cutoff depends on contact type: status below 35 for type 1, below 34 for
            // all others.
            if (selectedContact.contactType == 1)
                query.append(" AND status < 35;");
            else
                query.append(" AND status < 34;");

            Cursor unreadMsgsCur = db.rawQuery(query.toString(), new String[]{userName});

            boolean isAnyMsgForced = false;
            long rownumID;
            int msgType;
            int prevStatus;
            while (unreadMsgsCur.moveToNext()) {
                rownumID = unreadMsgsCur.getLong(0);
                msgType = unreadMsgsCur.getInt(1);
                prevStatus = unreadMsgsCur.getInt(2);

                if (selectedContact.contactType == 1) {
                    // No receipt is sent to the "support" user name.
                    if (!userName.equalsIgnoreCase("support"))
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(userName, rownumID, 34, null, true);

                    // Each unread type-83 row from a type-1 contact lowers the enquiry response
                    // counter once.
                    if (msgType == 83)
                        MessagesHelper.getMessageInstance().decrEnqRespCounter();
                }

                // Only rows still below 34 are rewritten. Type-1 rows already at 34 get a receipt
                // again but no database update.
                if (prevStatus < 34) {
                    DbHelper.getDbHelperInstance().updateUserMessageStatus(rownumID, null, 34, 0, userName,
                            false, -1);
                }
                // Set for every matched row, whether or not its status was rewritten, so the chat
                // row text is reset whenever any unread row existed.
                isAnyMsgForced = true;
            }

            if (!unreadMsgsCur.isClosed())
                unreadMsgsCur.close();

            if (isAnyMsgForced) {
                MessagesHelper.getMessageInstance().setChatRowTextAsNormal(userName);
            }

        } catch (Exception ignored) {

        }
    }

    private void loadAttachment(long messageIDOfThumbnail, String thumbnailBase64, String dimension) {
        try {
            int firstVisiblePosition = lstConvList.getFirstVisiblePosition();
            int lastVisiblePosition = lstConvList.getLastVisiblePosition();

            // The number of rows on screen, counting both ends. With first 10 and last 14 that is
            // 5. The adapter is read at i + first, while getChildAt takes i, because list children
            // are indexed from the first visible row.
            int count = 1 + lastVisiblePosition - firstVisiblePosition;

            for (int i = 0; i < count; i++) {
                ConvRowItem convItem = (ConvRowItem) convViewAdapter.getItem(i + firstVisiblePosition);
                long messageID = convItem.messageid;

                if (messageID == messageIDOfThumbnail) {

                    View convRowView = lstConvList.getChildAt(i);
                    // A row that has scrolled off between the position lookup and this call has no
                    // child view, and the update is skipped.
                    if (convRowView == null)
                        return;

                    int attachType = convItem.msgtype;

                    switch (attachType) {
                        case 1: {
                            ImageView receivedImgView = convRowView.findViewById(R.id.imageReceived);
                            if (receivedImgView != null) {
                                // Only the part before the first comma is passed on as image data.
                                String[] imgInfoParts = thumbnailBase64.split(",");
                                receivedImgView.setImageDrawable(MessagesHelper.getMessageInstance().getNewImage(messageID, imgInfoParts[0], true, true));
                            }
                            break;
                        }
                        // Types 2 and 3 have no thumbnail to set but still get their progress
                        // state cleared. Any other type leaves the row untouched.
                        case 2:
                        case 3:
                            break;
                        default:
                            return;
                    }

                    ProgressBar progBar = convRowView.findViewById(R.id.progresscircle);
                    if (progBar != null)
                        progBar.setVisibility(View.GONE);

                    ImageView attachDownloadIcon = findViewById(R.id.attachdownloadicon);
                    if (attachDownloadIcon != null)
                        attachDownloadIcon.setVisibility(View.GONE);

                    if (convViewAdapter != null) {
                        convViewAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        } catch (Exception ignored) {

        }
    }

    private void downloadCancelled(long messageIDInProgress) {
        try {
            // The message is dropped from the in-progress list first, so it no longer counts as
            // downloading even if the row is not on screen.
            MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(messageIDInProgress);

            int firstVisiblePosition = lstConvList.getFirstVisiblePosition();
            int lastVisiblePosition = lstConvList.getLastVisiblePosition();

            int count = 1 + lastVisiblePosition - firstVisiblePosition;

            ConvRowItem convItem;

            for (int i = 0; i < count; i++) {
                convItem = (ConvRowItem) convViewAdapter.getItem(i + firstVisiblePosition);

                if (convItem.messageid == messageIDInProgress) {
                    try {
                        View convRowView = lstConvList.getChildAt(i);
                        if (convRowView == null)
                            return;

                        int attachType = convItem.msgtype;

                        // Only attachment types 1 to 3 have their progress cleared. The download
                        // icon is shown again so the download can be restarted.
                        switch (attachType) {
                            case 1:
                            case 2:
                            case 3:
                                break;
                            default:
                                return;
                        }

                        ProgressBar progBar = convRowView.findViewById(R.id.progresscircle);
                        if (progBar != null)
                            progBar.setVisibility(View.GONE);

                        ImageView attachDownloadIcon = findViewById(R.id.attachdownloadicon);
                        if (attachDownloadIcon != null)
                            attachDownloadIcon.setVisibility(View.VISIBLE);

                        if (convViewAdapter != null) {
                            convViewAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteSelectedItems() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            // The selection is copied when the dialog opens, so the Yes handler deletes exactly
            // the rows that were checked then, even if the list's checked state changes before the
            // user confirms.
            final SparseBooleanArray selectedItems = selectedItemsList.clone();

            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            final AlertDialog alertDialog = builder.create();

            builder.setTitle("Delete messages")
                    .setMessage("Delete selected messages ?")
                    .setLeftButton(getResources().
                                    getString(R.string.btnActionNo),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            })
                    .setRightButton(getResources().
                                    getString(R.string.btnActionYes),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    try {
                                        ArrayList<String> rowsSelectedToDeletion = new ArrayList<>();

                                        ConvRowItem itemRow;
                                        // Positions are walked from highest to lowest because
                                        // removing an adapter row shifts every later position down
                                        // by one. Going downward keeps the positions still to be
                                        // read valid.
                                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                            if (selectedItems.valueAt(i)) {
                                                itemRow = (ConvRowItem) convViewAdapter.getItem(selectedItems.keyAt(i));
                                                rowsSelectedToDeletion.add(String.valueOf(itemRow.messageid));
                                                convViewAdapter.remove(itemRow);
                                            }
                                        }

                                        // Posted after the adapter rows are removed, so it runs on
                                        // the UI thread once this click handler returns.
                                        runnable.runCategory = 1;
                                        lstConvList.post(runnable);

                                        // The database delete runs off the UI thread. A weak
                                        // reference lets the activity be released while the thread
                                        // runs.
                                        tDeleteFromDb = new MyThread();
                                        tDeleteFromDb.callType = 11;
                                        tDeleteFromDb.activity = new WeakReference<>(SecondScreen.this);
                                        tDeleteFromDb.inputObj = rowsSelectedToDeletion;
                                        tDeleteFromDb.start();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteItemsFromDb(WeakReference<Activity> activityWeakReference, ArrayList<String> rowsSelectedToDeletion) {
        try {
            // An empty selection does nothing, including leaving the list's checked choices in
            // place.
            if (rowsSelectedToDeletion.size() > 0) {
                String[] rowsSelToDelete = rowsSelectedToDeletion.toArray(new String[rowsSelectedToDeletion.size()]);
                int rowsDeleted = DbHelper.getDbHelperInstance().deleteUserMessages(rowsSelToDelete);

                // A failed delete only shows a toast. The chat row and pending messages are still
                // refreshed below.
                if (rowsDeleted < 1)
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while deleting");

                String userName = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;

                // The chat list row is set to the newest remaining message. If none remain, the
                // row keeps its old values.
                RowItem lastMsgRow = DbHelper.getDbHelperInstance().getLastMsg(userName);
                if (lastMsgRow != null) {
                    RowItem itemRow = MessagesHelper.getMessageInstance().getChatRow(userName);

                    itemRow.setMessageID(lastMsgRow.getMessageID());
                    itemRow.setMsgDirection(lastMsgRow.getMsgDirection());
                    itemRow.setLastMsg(lastMsgRow.getLastMsg());
                    itemRow.setLastMsgDate(lastMsgRow.getLastMsgDate());
                    itemRow.setPingStatus(lastMsgRow.getPingStatus());

                    EventsHandler.getEventHandlerInstance().invokeRefreshViewEvent("MAIN");
                }

                // Pending messages are reloaded from the database so deleted rows drop out of that
                // list.
                MessagesHelper.getMessageInstance().setPendingMessages(DbHelper.getDbHelperInstance().getAllPendingMessages());

                if (activityWeakReference != null) {
                    final ListView lstConvList = activityWeakReference.get().findViewById(R.id.convView);

                    if (lstConvList != null) {
                        lstConvList.clearChoices();

                        runnable.runCategory = 1;
                        lstConvList.post(runnable);

                        // Cleared after the list choices so the shared selection matches the
                        // list's state.
                        selectedItemsList.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copySelectedItems() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            int varItemsSelected = selectedItemsList.size();
            StringBuilder stringItemsSelected = new StringBuilder();

            if (varItemsSelected > 0) {
                ConvRowItem convRowItem;
                boolean isTextToBeCopied;
                for (int i = 0; i < varItemsSelected; i++) {
                    if (selectedItemsList.valueAt(i)) {
                        convRowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));

                        int msgtype = convRowItem.msgtype;
                        // call notification rows carry no text to copy
                        isTextToBeCopied = msgtype != 105
                                && msgtype != 107
                                && msgtype != 109
                                && msgtype != 111
                                && msgtype != 113
                                && msgtype != 115
                                && msgtype != 116;

                        if (isTextToBeCopied)
                            stringItemsSelected.append(convRowItem.message + "\n");
                    }
                }
                // The trailing newline after the last copied line is dropped.
                Utils.copyToClipboard(stringItemsSelected.toString().substring(0, stringItemsSelected.toString().length() - 1));
            } else
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copySelectedConversations() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            int varItemsSelected = selectedItemsList.size();
            StringBuilder stringItemsSelected = new StringBuilder();
            String contactDispName;

            if (varItemsSelected > 0) {
                ConvRowItem convRowItem;
                for (int i = 0; i < varItemsSelected; i++) {
                    if (selectedItemsList.valueAt(i)) {
                        convRowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));

                        // Each copied line starts with the time as "dd-MM-yyyy HH-mm-ss", followed
                        // by the name and the message.
                        stringItemsSelected.append(Utils.DateTimeToString(convRowItem.msgDateTime, "dd-MM-yyyy HH-mm-ss"));

                        // Direction-0 rows are labelled with the contact's display name, all
                        // others with the user's own member name.
                        contactDispName = (convRowItem.msgdirection == 0) ? MessagesHelper.getMessageInstance().getCurrentContactProfile().displayName : MessagesHelper.getMessageInstance().getMyProfile().memberName;
                        stringItemsSelected.append(" " + contactDispName + " : ");
                        stringItemsSelected.append(convRowItem.message + "\n");
                    }
                }
            } else
                return;

            // The trailing newline after the last copied line is dropped.
            Utils.copyToClipboard(stringItemsSelected.toString().substring(0, stringItemsSelected.toString().length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
