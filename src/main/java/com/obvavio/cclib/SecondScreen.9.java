package com.obvavio.cclib;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import java.util.ArrayList;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;

public class SecondScreen extends AppCompatActivity implements View.OnClickListener, Events, IEventsProgressInd,
        IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry, CustomConvAdapter.EventsListener {

    private static ArrayList<ConvRowItem> convRowItems;

    private ListView lstConvList;

    private CustomConvAdapter convViewAdapter;

    private CustomToolbar secondScreenToolBar;

    private Menu menuActionItems;

    private int currBatchCount;

    private boolean loadNextSetInProgress;

    private static MyRunnable runnable;

    /**
     * Older rows are put in front of the list at index 0, so positions of rows already shown move
     * down by the number added. The flag stays set until the posted UI step below has restored the
     * scroll position.
     */
    private void loadNextSet() {
        try {
            loadNextSetInProgress = true;
            int countBefore = convRowItems.size();
            convRowItems.addAll(0, getConversations());
            currBatchCount += 1;
            int countAfter = convRowItems.size();
            // These run after the list has picked up the new rows. For example, with 50 rows
            // added, setSelection(50) keeps the row that was first before in view, then the list
            // glides to row 30 with a 1 px offset over 1500 ms. With 20 or fewer added, it scrolls
            // to the top.
            lstConvList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (convViewAdapter != null) {
                            convViewAdapter.notifyDataSetChanged();
                        }
                        if (countAfter - countBefore > 20) {
                            lstConvList.setSelection((countAfter - countBefore));
                            int count = (countAfter - countBefore) - 20;
                            lstConvList.smoothScrollToPositionFromTop(count, 1, 1500);
                        } else {
                            lstConvList.smoothScrollToPosition(0);
                        }
                        // Cleared only here, on the UI thread, once the new rows have been shown.
                        loadNextSetInProgress = false;
                    } catch (Exception e) {

                    }
                }
            });
            getNextSet();
        } catch (Exception e) {

        }
    }

    private void updateRowItem(int command, String userName, long lMsgIdFromorigin, String updatePingInfo, int statusInfo, int updatedStatus, MyMessage convMessage) {
        // Updates can arrive from several callers, so list edits and the shared runnable are
        // serialized on the activity.
        synchronized (this) {
            int lstChatsCount, index;
            ConvRowItem convRowItem = null;
            lstChatsCount = convRowItems.size();
            if (command == 1) { // update the ping status of the row with the given msgIdFromOrigin
                // Walks from the newest row back and stops at the first match. If no row has this
                // id, nothing is refreshed.
                for (index = lstChatsCount - 1; index > -1; index--) {
                    convRowItem = convRowItems.get(index);
                    if (convRowItem.msgIdFromOrigin == lMsgIdFromorigin) {
                        // The status only moves forward; an older or equal report never lowers it.
                        // Status 19 also replaces the row text with updatePingInfo.
                        if (convRowItem.pingStatus <= updatedStatus) {
                            convRowItem.pingStatus = updatedStatus;
                            if (updatedStatus == 19) {
                                convRowItem.message = updatePingInfo;
                            }
                        }
                        runnable.runCategory = 1;
                        lstConvList.post(runnable);
                        break;
                    }
                }
            } else if (command == 2) { // update the status of the row matched by msgIdFromOrigin (statusInfo 0) or by messageid
                for (index = lstChatsCount - 1; index > -1; index--) {
                    convRowItem = convRowItems.get(index);
                    // statusInfo 0 matches on msgIdFromOrigin; any other value matches on the
                    // server messageid.
                    if ((statusInfo == 0 ? convRowItem.msgIdFromOrigin : convRowItem.messageid) == lMsgIdFromorigin) {
                        // 43 always sets the status to 34, even if that lowers it. Other values
                        // are applied only when strictly higher than the current one.
                        if (updatedStatus == 43) {
                            convRowItem.pingStatus = 34;
                        } else if (convRowItem.pingStatus < updatedStatus) {
                            convRowItem.pingStatus = updatedStatus;
                        }
                        break;
                    }
                }
                // The refresh is posted even when no row matched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            convViewAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            //
                        }
                    }
                });
            } else if (command == 3) {
                // Only messages from the conversation now open are appended, matched by user name
                // ignoring case. Others are dropped here.
                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && convMessage.getMessageUserName().equalsIgnoreCase(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                    // new message belongs to the currently open conversation
                    ConvRowItem chatsItem = Utils.MessageToConvRowItem(convMessage);
                    convRowItems.add(chatsItem);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                convViewAdapter.notifyDataSetChanged();
                                lstConvList.smoothScrollToPosition(convViewAdapter.getCount());
                            } catch (Exception e) {
                                //
                            }
                        }
                    });
                    // The sticky note is shown only for type 93 messages with direction 0.
                    if (chatsItem.msgtype == 93) {
                        if (chatsItem.msgdirection == 0) {
                            View stickyPadLyt = findViewById(R.id.lytPostItNote);
                            TextView lblPostItNote = findViewById(R.id.lblPostItNote);
                            showStickyNote(chatsItem.message, stickyPadLyt, lblPostItNote);
                        }
                    }
                    // A type 6 message marks the open contact inactive.
                    if (chatsItem.msgtype == 6) {
                        MessagesHelper.getMessageInstance().getCurrentContactProfile().isActive = 0;
                    }

                }
            }
        }
    }

    private void applyGdLock(final MyContact selProfile) {
        StringBuilder gdTitle = new StringBuilder();
        StringBuilder gdMsg = new StringBuilder();

        // The dialog offers the opposite of the current lock state, so confirming toggles it.
        String title = selProfile.gdLockActive ? "Unlock conversation" : "Lock conversation";
        gdTitle.append(title);
        gdMsg.append(gdTitle.toString()).append(" ?");

        CustomAlertDialogBuilder messageBox = new CustomAlertDialogBuilder(this);
        final AlertDialog alertDialog = messageBox.create();
        messageBox.setTitle(gdTitle.toString()).setMessage(gdMsg.toString())
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // A gdLock value of 0 or less means no pin is set yet, so the lock state
                        // is not changed.
                        if (MessagesHelper.getMessageInstance().gdLock > 0) {
                            boolean updated = MessagesHelper.getMessageInstance().updateDgLock(selProfile.userName, !selProfile.gdLockActive);
                            if (updated) {
                                runnable.runCategory = 1;
                                lstConvList.post(runnable);
                                String msg = selProfile.gdLockActive ? "Conversation is locked." : "Conversation is unlocked.";
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(msg);
                            } else {
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error occurred, please try again");
                            }
                        } else {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Pin not set yet, please set a Pin in GDLock Screen");
                        }
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    private void joinConference(final String confUrl) {
        CustomAlertDialogBuilder messageBox = new CustomAlertDialogBuilder(this);
        final AlertDialog alertDialog = messageBox.create();
        messageBox.setTitle("Join a Conference").setMessage("Wish to join this Conference ?\n\n" + confUrl)
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        try {
                            JitsiMeetConferenceOptions jitsiMeetConferenceOptions = ConfCallUtils.getConfOptions(SecondScreen.this, confUrl);
                            // If no options can be built for this URL, nothing is launched and no
                            // message is shown.
                            if (jitsiMeetConferenceOptions != null) {
                                JitsiMeetActivity.launch(SecondScreen.this, jitsiMeetConferenceOptions);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    private void sendJustJoinedMsgToGroup(String confUrl) {
        // The URL is expected as "...##<encrypted group id>". With fewer than two parts no message
        // is sent.
        String[] confUrlInfo = confUrl.split("##");
        if (confUrlInfo.length < 2) {
            return;
        }
        String groupID = Utils.decryptedValueWithUrlEncoding("YOUR_DECRYPTION_KEY", confUrlInfo[1]);
        MyContact selProfile = MessagesHelper.getMessageInstance().getContact(groupID);
        // An unknown group is only requested here. This call still sends nothing, because
        // selProfile stays null.
        if (selProfile == null) {
            XMPPConnHelper.getXmppConnInstance().getGroupContact(groupID);
        }
        if (selProfile == null) {
            return;
        }
        MessagesHelper.getMessageInstance().sendPing(selProfile, groupID, "Hello, I have joined the group", 0, false, null, null, -1L,
                -1L, null, null, null, -1);
    }

    /*IEventsAttachments implementatin start*/
    @Override
    public void AttachmentDownloaded(String userName, long lMsgIdFrmOrgn, String filePath, String filesize) { // file saved message
        // Only acts for the conversation now open, with an exact, case-sensitive name match.
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && userName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
            try {
                // The file path is stored on the calling thread. The row view is then updated on
                // the UI thread.
                convViewAdapter.setDownloadedFilePath(lMsgIdFrmOrgn, filePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadAttachment(lMsgIdFrmOrgn, filePath, filesize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void BlockStatusChanged(String blockedUser, boolean isBlocked, String blockedScope) {
        // Scope is matched by substring, so any scope text containing CONV or ALL applies.
        if (blockedScope.indexOf("CONV") > -1 || blockedScope.indexOf("ALL") > -1) {
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase(blockedUser)) {
                MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked = isBlocked;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The options menu may not be created yet. In that case only the
                            // profile flag is updated.
                            if (menuActionItems != null) {
                                MenuItem blockContact = menuActionItems.findItem(R.id.convScrBlockcontact);
                                if (blockContact != null) {
                                    if (isBlocked) {
                                        blockContact.setTitle(R.string.action_unblock);
                                    } else {
                                        blockContact.setTitle(R.string.action_block);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void DownloadCancelled(String userName, long lMsgIdFrmOrgn) {
        try {
            // Only the conversation now open gets the toast and the row reset.
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && userName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while downloading");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadCancelled(lMsgIdFrmOrgn);
                        } catch (Exception e) {
                            //
                        }
                    }
                });
            }
        } catch (Exception e) {
            //
        }
    }

    /*IEventsAttachments implementatin end*/

    @Override
    public void ClearBadgeCount(String counterPartyUserName) {
    }

    @Override
    public void ChatRowChanged(MyMessage message, String userName) {
    }

    @Override
    public void NetworkStatusChanged(int networkStatus) {
    }

    @Override
    public void ProgressBarShow() {
        // These events can arrive off the UI thread, so toolbar changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    secondScreenToolBar.showProgressBar();
                } catch (Exception e) {
                    //
                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    secondScreenToolBar.hideProgressBar();
                } catch (Exception e) {
                    //
                }
            }
        });
    }

    @Override
    public void ResponseCountUpdated(String iQueId, String isDownloadCompleted) {
        if (isDownloadCompleted != null) {
            // Expected format is "<flag>:::<...>:::<toast text>". Boolean.valueOf is true only for
            // "true" in any case, so any other first field leaves the screen unchanged.
            String[] arCompletionStatus = isDownloadCompleted.split(":::");
            if (Boolean.valueOf(arCompletionStatus[0])) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Once complete, sending and attaching are turned off on this screen.
                            ImageView cmdSendView = findViewById(R.id.Send);
                            cmdSendView.setEnabled(false);
                            View imgView = findViewById(R.id.imgAttach);
                            if (imgView != null) {
                                imgView.setEnabled(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The toast is shown only when a third field is present.
                if (arCompletionStatus.length > 2) {
                    ShowToast(arCompletionStatus[2]);
                }
            }
        }
    }

    /*IEventsEnquiry implementatin start*/
    @Override
    public void QuestionCountUpdated(String iQueId, String isDownloadCompleted) {
    }

    @Override
    public void EnquirySent(String iQueId, boolean isDownloadCompleted) {
    }

    @Override
    public void replyToEnquiry(int qId) {
    }
    /*IEventsEnquiry implementatin end*/

}
