package com.obvavio.cclib;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import java.util.ArrayList;

/**
 * Receives message, file, status and presence events for the open conversation. The row list,
 * message list, load count and important flag are static, so they outlive a single instance of the
 * screen.
 */
public class SecondScreen extends AppCompatActivity implements View.OnClickListener,
        Events, IEventsProgressInd, IEventsRecall, IEventsUser,
        IEventsAttachments, IEventsEnquiry, CustomConvAdapter.EventsListener
{

    private boolean sendBtnInLongClick;
    /**
     * 1 puts the screen in a mode where the contact menu items are hidden and the toolbar does not
     * open a profile.
     */
    private int invokeMode = 0;
    private static ArrayList<ConvRowItem> convRowItems;

    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;
    private static boolean isSetAsImportant = false;
    private static ArrayList<MyMessage> messages;
    private int currBatchCount;
    private boolean inLongClickMode;
    private static int totalMsgsLoaded;

    private MyThread tBlockContact;

    private Menu menuActionItems;

    private CustomToolbar secondScreenToolBar;

    /**
     * Set to 0 whenever an online status for the current contact is handled.
     */
    private static long lastOnlineStatusUpdate = 4;

    /**
     * Runs before each menu display, so visibility and titles follow the current contact's state
     * at that moment. Any exception leaves the menu partly configured and still returns the base
     * result.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menuActionItems = menu;
            MenuItem findMeMenu = menu.findItem(R.id.convScrFindMe);
            MenuItem blockContactMenu = menu.findItem(R.id.convScrBlockcontact);
            MenuItem ipCallMenu = menu.findItem(R.id.makeIpCall);
            MenuItem convScrRechargeMenu = menu.findItem(R.id.convScrRecharge);
            MenuItem shareLocationMenu = menu.findItem(R.id.convScrShareLoc);
            MenuItem setReminderMenu = menu.findItem(R.id.convScrSetReminder);
            MenuItem sendStickyNoteMenu = menu
                    .findItem(R.id.convScrSendStickyNote);
            MenuItem gdLockMenu = menu.findItem(R.id.convScrGdLock);
            MenuItem sendNewPollMenu = menu.findItem(R.id.convScrNewPoll);
            // In mode 1 every contact-related item is hidden and disabled, whatever the current
            // contact is.
            if (invokeMode == 1) {
                if (findMeMenu != null) {
                    findMeMenu.setVisible(false);
                    findMeMenu.setEnabled(false);
                }

                if (blockContactMenu != null) {
                    blockContactMenu.setVisible(false);
                    blockContactMenu.setEnabled(false);
                }

                if (ipCallMenu != null) {
                    ipCallMenu.setVisible(false);
                    ipCallMenu.setEnabled(false);
                }

                if (convScrRechargeMenu != null) {
                    convScrRechargeMenu.setVisible(false);
                    convScrRechargeMenu.setEnabled(false);
                }

                if (shareLocationMenu != null) {
                    shareLocationMenu.setVisible(false);
                    shareLocationMenu.setEnabled(false);
                }

                if (setReminderMenu != null) {
                    setReminderMenu.setVisible(false);
                    setReminderMenu.setEnabled(false);
                }
                if (sendStickyNoteMenu != null) {
                    sendStickyNoteMenu.setVisible(false);
                    sendStickyNoteMenu.setEnabled(false);
                }
                if (gdLockMenu != null) {
                    gdLockMenu.setVisible(false);
                    gdLockMenu.setEnabled(false);
                }
                if (sendNewPollMenu != null) {
                    sendNewPollMenu.setVisible(false);
                    sendNewPollMenu.setEnabled(false);
                }
            } else if (MessagesHelper.getMessageInstance()
                    .getCurrentContactProfile() != null) {
                // Contact type 2 gets no block, find-me or recharge item. Location sharing stays
                // available.
                if (MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().contactType == 2) {
                    if (blockContactMenu != null) {
                        blockContactMenu.setVisible(false);
                        blockContactMenu.setEnabled(false);
                    }
                    if (findMeMenu != null) {
                        findMeMenu.setVisible(false);
                        findMeMenu.setEnabled(false);
                    }
                    if (convScrRechargeMenu != null) {
                        convScrRechargeMenu.setVisible(false);
                        convScrRechargeMenu.setEnabled(false);
                    }
                    if (shareLocationMenu != null) {
                        shareLocationMenu.setVisible(true);
                        shareLocationMenu.setEnabled(true);
                        // The title reads "stop" only while location is being sent to this same
                        // contact, compared without case. Sharing with someone else still offers
                        // "find me" here.
                        if (GoogleMapUtils.findMe) {
                            if (MessagesHelper.getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase(GoogleMapUtils.findMeRecipient)) {
                                shareLocationMenu
                                        .setTitle(R.string.action_stopfind);
                            } else {
                                shareLocationMenu
                                        .setTitle(R.string.action_findme);
                            }
                        } else {
                            shareLocationMenu.setTitle(R.string.action_findme);
                        }
                    }
                    // For these two user names the reminder and poll items stay as they are, and
                    // call, find-me, reminder, sticky note and poll are hidden.
                    if (!MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile().userName
                            .equalsIgnoreCase("180068929")
                            && !MessagesHelper
                            .getMessageInstance()
                            .getCurrentContactProfile().userName
                            .equalsIgnoreCase("1800742762")) {
                        if (setReminderMenu != null) {
                            setReminderMenu.setVisible(true);
                            setReminderMenu.setEnabled(true);
                        }
                        if (sendNewPollMenu != null) {
                            sendNewPollMenu.setVisible(true);
                            sendNewPollMenu.setEnabled(true);
                        }

                    } else {
                        if (ipCallMenu != null) {
                            ipCallMenu.setVisible(false);
                            ipCallMenu.setEnabled(false);
                        }
                        if (findMeMenu != null) {
                            findMeMenu.setVisible(false);
                            findMeMenu.setEnabled(false);
                        }
                        if (setReminderMenu != null) {
                            setReminderMenu.setVisible(false);
                            setReminderMenu.setEnabled(false);
                        }
                        if (sendStickyNoteMenu != null) {
                            sendStickyNoteMenu.setVisible(false);
                            sendStickyNoteMenu.setEnabled(false);
                        }
                        if (sendNewPollMenu != null) {
                            sendNewPollMenu.setVisible(false);
                            sendNewPollMenu.setEnabled(false);
                        }
                    }
                } else {
                    if (blockContactMenu != null) {
                        blockContactMenu.setVisible(true);
                        blockContactMenu.setEnabled(true);
                        // The title offers the opposite of the contact's current blocked state.
                        if (MessagesHelper.getMessageInstance()
                                .getCurrentContactProfile().isBlocked) {
                            blockContactMenu.setTitle(R.string.action_unblock);
                        } else {
                            blockContactMenu.setTitle(R.string.action_block);
                        }
                    }
                    if (findMeMenu != null) {
                        findMeMenu.setVisible(true);
                        findMeMenu.setEnabled(true);
                    }

                    if (ipCallMenu != null) {
                        ipCallMenu.setVisible(true);
                        ipCallMenu.setEnabled(true);
                    }

                    // Recharge is offered only when the contact has a phone number that Country
                    // accepts for recharge.
                    if (MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile().phone != null && Country.isRechargeEnabled(MessagesHelper.getMessageInstance().getCurrentContactProfile().phone)) {
                        convScrRechargeMenu.setVisible(true);
                        convScrRechargeMenu.setEnabled(true);
                    } else {
                        convScrRechargeMenu.setVisible(false);
                        convScrRechargeMenu.setEnabled(false);
                    }

                    if (shareLocationMenu != null) {
                        shareLocationMenu.setVisible(true);
                        shareLocationMenu.setEnabled(true);
                        if (GoogleMapUtils.findMe) {
                            if (MessagesHelper.getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase(GoogleMapUtils.findMeRecipient)) {
                                shareLocationMenu
                                        .setTitle(R.string.action_stopfind);
                            } else {
                                shareLocationMenu
                                        .setTitle(R.string.action_findme);
                            }
                        } else {
                            shareLocationMenu.setTitle(R.string.action_findme);
                        }
                    }
                    if (setReminderMenu != null) {
                        setReminderMenu.setVisible(true);
                        setReminderMenu.setEnabled(true);
                    }

                    if (sendNewPollMenu != null) {
                        sendNewPollMenu.setVisible(false);
                        sendNewPollMenu.setEnabled(false);
                    }

                }

                // Applies to any known contact outside mode 1. The title reflects the current lock
                // state.
                if (MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().gdLockActive) {
                    gdLockMenu.setTitle("Unlock the chat");
                } else {
                    gdLockMenu.setTitle("Lock the chat");
                }
            }
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every path returns true, so every item, including unknown ones, counts as handled here.
     * Exceptions are swallowed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.busbooking:
                    return true;
                case R.id.makeIpCall:
                    makeIpCall();
                    return true;
                case R.id.convScrRecharge:
                    MyContact myContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact != null && myContact.phone != null) {
                        final Intent rechargeScreenIntent = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                RechargeDetails.class);
                        rechargeScreenIntent.putExtra("phonenumber", myContact.phone);
                        rechargeScreenIntent.putExtra("name", myContact.displayName);
                        startActivity(rechargeScreenIntent);
                    }
                    return true;
                // Acts as a toggle. When sharing is already on, the tap stops it and clears the
                // toolbar icon.
                case R.id.convScrShareLoc:
                    try {
                        if (GoogleMapUtils.findMe) {
                            Utils.stopSendingLocation();
                            secondScreenToolBar.setSubTitleIcon(null);
                        } else {
                            final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                            // With GPS off the user is sent to location settings, and sharing does
                            // not start on this tap.
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                MessagesHelper.getMessageInstance().displayLocationSettingsRequest(SecondScreen.this);
                            } else {
                                MyContact myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                                boolean canShareLocation = false;
                                if (myContact1 != null) {
                                    // From Android M on, both location permissions must already be
                                    // granted. Otherwise they are requested under code 1237 and
                                    // sharing does not start on this tap.
                                    if (Utils.isMMOrLater) // Android M Or Over
                                    {
                                        final String[] PERMISSIONS_CONTACT = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                                        if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, PERMISSIONS_CONTACT)) {
                                            Utils.askForPermissions(SecondScreen.this, PERMISSIONS_CONTACT, 1237, getResources().getString(R.string.lbl_location_permissions));
                                        } else {
                                            canShareLocation = true;
                                        }
                                    } else {
                                        canShareLocation = true;
                                    }
                                    if (canShareLocation) {
                                        Utils.startSendingLoc(myContact1.userName);
                                        secondScreenToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                                    }
                                }
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                    }

                    return true;

                case R.id.convScrSetReminder:
                    MyContact myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final Intent addReminder = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                AddReminder.class);
                        // The activity is started with a new-task flag even though it is launched
                        // from this activity.
                        addReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        addReminder.putExtra("username", myContact1.userName);
                        startActivity(addReminder);
                    }
                    return true;

                case R.id.convScrSendStickyNote:
                    myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final Intent addReminder = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                SendSticker.class);
                        // This one is launched from the application context, not the activity, so
                        // the new-task flag is needed there.
                        addReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        addReminder.putExtra("username", myContact1.userName);
                        XMPPConnHelper.getXmppConnInstance().appContext
                                .startActivity(addReminder);
                    }
                    return true;

                case R.id.convScrGdLock:
                    applyGdLock(MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile());
                    return true;

                case R.id.convScrNewPoll:
                    startActivity(new Intent(SecondScreen.this,
                            PollCreateScreen.class));
                    return true;

                case R.id.convScrBlockcontact:
                    AlertDialog alertDialog;
                    final StringBuffer alertTitle = new StringBuffer();
                    final StringBuffer alertMessage = new StringBuffer();
                    myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final CustomAlertDialogBuilder customAlertBuilder = new CustomAlertDialogBuilder(this);
                        // The dialog is created before the builder is given its title and buttons.
                        // The button listeners capture this dialog to dismiss it.
                        alertDialog = customAlertBuilder.create();
                        if (myContact1.isBlocked) {
                            alertTitle.append("Unblock " + myContact1.displayName + " ?");
                            alertMessage.append("Unblock " + myContact1.displayName + " ?");
                        } else {
                            alertTitle.append("Block " + myContact1.displayName + " ?");
                            alertMessage.append("Block " + myContact1.displayName + " ?");
                        }
                        customAlertBuilder.setTitle(alertTitle.toString()).setMessage(alertMessage.toString()).
                                setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        alertDialog.dismiss();
                                    }
                                }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // A Thread can be started only once. The first confirmation runs
                                // the block call on a new thread, and later ones call run()
                                // directly on the clicking thread.
                                if (tBlockContact == null) {
                                    tBlockContact = new MyThread();
                                    tBlockContact.callType = 6;
                                    tBlockContact.start();
                                } else {
                                    tBlockContact.callType = 6;
                                    tBlockContact.run();
                                }
                            }
                        });
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        alertDialog.show();
                    }
                    return true;
                case R.id.usersettings:

                    final Intent myIntent = new Intent(
                            XMPPConnHelper.getXmppConnInstance().appContext,
                            Settings.class);
                    startActivity(myIntent);
                    // This screen closes once settings opens.
                    finish();
                    return true;

                case R.id.convScrFindMe:
                    final MyContact contact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (contact != null) {
                        final String location = contact.myLocation;
                        // The find-my-friend screen opens only when the contact has a stored
                        // location. Otherwise a toast names the contact.
                        if (location != null) {
                            launchFindMyFriendScreen(contact, location);
                        } else {
                            final String message = contact.displayName + "'s location unavailable";
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast(message);
                        }
                    }
                    return true;

                default:
                    return true;

            }
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Handles taps on the toolbar, the send button, attachments, the important flag, the camera
     * and the post-it label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar:
                try {
                    // Nothing opens in mode 1 or when there is no current contact.
                    if (invokeMode != 1 && MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                        // Type 1 opens the contact profile. Any other type opens the group
                        // profile, except for the two listed user names, which open nothing.
                        if (1 == MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType) {
                            final Intent i = new Intent(
                                    XMPPConnHelper.getXmppConnInstance().appContext,
                                    ContactProfileScreen.class);
                            startActivity(i);
                        } else {
                            if (!MessagesHelper
                                    .getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase("180068929")
                                    && !MessagesHelper
                                    .getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase("1800742762")) {
                                final Intent i = new Intent(
                                        XMPPConnHelper.getXmppConnInstance().appContext,
                                        GroupProfileScreen.class);
                                startActivity(i);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            // Reloads the conversation from the start. The batch and total counters and the static
            // message list are reset before the first batch is loaded.
            case R.id.imgCloseConvThrd:
                currBatchCount = 0;
                totalMsgsLoaded = 0;
                messages = null;
                // The same list object is cleared and refilled, and that instance is handed back
                // to MessagesHelper.
                convRowItems.clear();
                MessagesHelper.getMessageInstance()
                        .getCurrentConversation(
                                MessagesHelper.getMessageInstance()
                                        .getCurrentContactProfile().userName);
                final ArrayList<ConvRowItem> items = getLatestBatchOfConversations();
                convRowItems.addAll(items);
                convViewAdapter.notifyDataSetChanged();
                MessagesHelper.getMessageInstance().setCurrContactRowItems(convRowItems);
                getNextSet();
                // The close control hides itself once the thread has been reloaded.
                v.setVisibility(View.GONE);
                break;
            case R.id.Send:
                // A long press on Send is recording audio, so the release stops recording and
                // sends the clip instead of text.
                if (!sendBtnInLongClick) {
                    keyDownSendBtn();
                } else {
                    // audio message section
                    stopAudioRecording();
                    sendAudioClip();
                }
                // Cleared after every tap so the next tap sends text unless a new long press
                // starts.
                sendBtnInLongClick = false;
                break;
            case R.id.imgAttach:
                try {
                    final Intent myIntent = new Intent(SecondScreen.this, AttachFileDialog.class);
                    myIntent.putExtra("isFromWriteNewPing", invokeMode == 1 ? true : false);
                    startActivity(myIntent);
                } catch (Exception e) {
                }
                break;
            case R.id.impMsg:
                try {
                    // The flag is static, so the choice carries over to other instances of this
                    // screen until it is toggled again.
                    isSetAsImportant = !isSetAsImportant;
                    // v is the tapped view itself. findViewById returns the view when its own id
                    // matches.
                    final ImageView iv = (ImageView) v.findViewById(R.id.impMsg);
                    if (isSetAsImportant) {
                        iv.setBackgroundResource(R.drawable.imp_msg_selected_6);
                    } else {
                        iv.setBackgroundResource(R.drawable.imp_msg_unselected_6);
                    }
                } catch (Exception e) {
                }
                break;
            case R.id.launch_camera:
                boolean canStartCameraScreen = false;
                // From Android M on, the camera opens only when storage and camera permissions are
                // already held. Otherwise they are requested under code 5948.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android M Or Over
                {
                    final String[] PERMISSIONS_CAMERA = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
                    if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, PERMISSIONS_CAMERA)) {
                        Utils.askForPermissions(SecondScreen.this, PERMISSIONS_CAMERA, 5948, "Need your permission to access camera");
                    } else {
                        canStartCameraScreen = true;
                    }
                } else {
                    canStartCameraScreen = true;

                }
                if (canStartCameraScreen) {
                    startCamera();
                }
                break;
            case R.id.lblPostItNote:
                try {
                    // Expands the note to its full text height. This assumes a RelativeLayout
                    // parent, and a failed cast is swallowed.
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    v.setLayoutParams(params);
                    v.invalidate();
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public void TextMessageReceived(MyMessage msg, String fullJID) {
        processIncomingData(msg, fullJID);
    }

    @Override
    public void FileReceived(MyMessage msg, String fullJID) {
        processIncomingData(msg, fullJID);
    }

    /**
     * Mode 3 adds or updates a row from the received message. Text and file arrivals share this
     * path, and any failure is swallowed.
     */
    private void processIncomingData(MyMessage msg, String fullJID) {
        try {
            updateRowItem(3, null, -1, null, -1, -1, msg);
        } catch (Exception e) {
        }
    }

    /**
     * Only "ALL" or "CONV" filters affect this screen. A null filter throws and is swallowed.
     */
    @Override
    public void DataChanged(String username, long msgGID, String thumbnailFile,
                            int fileStatus, int fileSubStatus, String filter) {
        try {
            if (filter.contains("ALL") || filter.contains("CONV")) {
                // Ignored until the conversation rows exist.
                if (convRowItems == null) return;
                updateRowItem(1, username, msgGID, thumbnailFile, fileStatus, fileSubStatus, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mode 2 updates the delivery status of the row for msgGID. The status and error code go in
     * the slots DataChanged uses for file status.
     */
    @Override
    public void StatusChanged(String fullJID, long msgGID, int msgstatus,
                              int errcde, String filter) {
        try {
            if (filter.contains("ALL") || filter.contains("CONV")) {
                if (convRowItems == null)
                    return;
                updateRowItem(2, fullJID, msgGID, null, msgstatus, errcde, null);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Adapter row taps are sent through the ListView so its item-click listener handles them.
     * Returns false.
     */
    @Override
    public boolean onClick(int position) {
        try {
            lstConvList.performItemClick(lstConvList, position, lstConvList.getItemIdAtPosition(position));
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The first long press switches the adapter and list to multi-select and opens the action
     * mode. Further long presses are consumed and ignored until the mode flag is cleared.
     */
    @Override
    public boolean onLongClick(int position) {
        try {
            if (!inLongClickMode) {
                inLongClickMode = true;
                convViewAdapter.multiSelectionMode = true;
                lstConvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                startActionMode(new ItemSelectActionBarCallBack());

            }

        } catch (Exception e) {

        }
        return true;
    }

    /**
     * May arrive off the UI thread, so the toolbar subtitle is updated through runOnUiThread.
     */
    @Override
    public void UserOnlineStatusReceived(final String userOnlineValue) {
        try {
            if (MessagesHelper.getMessageInstance()
                    .getCurrentContactProfile() != null && userOnlineValue != null) {
                // Stored before posting. The runnable reads the profile again when it runs, since
                // the current contact may have changed or gone null by then.
                MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().lastSeenTime = userOnlineValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                                    && MessagesHelper.getMessageInstance().getCurrentContactProfile().lastSeenTime != null) {
                                secondScreenToolBar.setSubTitle(MessagesHelper.getMessageInstance()
                                        .getCurrentContactProfile().lastSeenTime);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
                // If more than 60000 ms (one minute) have passed since the last message to this
                // contact, the skip count is reset and pending messages are resent.
                if ((System.currentTimeMillis() - MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().lastMsgSent) > 60000) {
                    // Send pending messages
                    MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(
                            MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(
                            MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, 1, 23);
                }
                lastOnlineStatusUpdate = 0;
            }
        } catch (Exception e) {

        }
    }

}
