package com.obvavio.cclib;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OrderRowItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Conversation screen: sends, replies to and forwards messages, shows one-time tips, and records
 * or dictates audio.
 */
public class SecondScreen extends AppCompatActivity implements View.OnClickListener, Events, IEventsProgressInd,
        IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry, CustomConvAdapter.EventsListener {

    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;
    /**
     * identifier to refers to the ping we are replying to
     */
    private static long idOfMsgRepliedTo;
    /**
     * Id of the ping at which reply refers to
     */
    private static long idOfOrigPost;
    /**
     * time of the ping at which reply refers to
     */
    private static String replyTextAt;

    private static String sendReplyTo;
    private static String userWhoSentMsg;
    private static String txtOfMsgRepliedTo;
    private static int typeofMsgRepliedTo = -1;

    /**
     * 1 routes typed text to the contact picker; 0 sends it in this conversation.
     */
    private int invokeMode = 0;

    private MediaRecorder mediaRecorder;
    private String audioClipPath;
    private boolean hasSpeechPermissions;
    private boolean inAudioMode;
    /**
     * is the previous message (we are going to send) to be marked as important ?
     */
    private static boolean isSetAsImportant = false;

    private static boolean amTypingSent = false;

    private void showBubbleRecall() {
        if (!Constants.showBubbleRecall)
            return;

        SpannableString secondaryText = new SpannableString("You can recall a message" + " " + "Anytime" + " " + "before it is read");
        // Offsets 25..32 underline exactly "Anytime": "You can recall a message" is 24 characters,
        // the joining space is index 24, and the 7-letter word spans 25 to 32 (end exclusive).
        // Editing the sentence means recounting these offsets.
        secondaryText.setSpan(new UnderlineSpan(), 25, 32, 0);

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        // The flag is cleared before the prompt is shown. This makes the re-entry from the state
        // listener return at the first check instead of showing the tip again.
        Constants.showBubbleRecall = false;

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.chatText))
                .setPrimaryText("Recall a message, Anytime")
                .setSecondaryText(secondaryText)
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    // Only state 8 dismisses the prompt and records the tip as seen. Other state
                    // changes are ignored.
                    if (state == 8) {
                        prompt.dismiss();

                        // The Constants flag covers only this process; these preference keys store
                        // the dismissal. apply() writes asynchronously.
                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvrecall", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();

                        showBubbleRecall();
                    }
                }).show();
    }

    private void showBubbleDiscussion() {
        if (!Constants.showBubbleDiscussion)
            return;

        SpannableString secondaryText = new SpannableString("Long-press on a message and choose Show Discussion menu\n" + "You will see just the messages from" + " " + "that conversation thread");
        // Offsets 92..116 underline "that conversation thread": the first line plus its newline is
        // 56 characters, "You will see just the messages from" adds 35 (to 91), the space sits at
        // 91, and the 24-character phrase runs from 92 to 116. Any change to the wording shifts
        // these offsets.
        secondaryText.setSpan(new UnderlineSpan(), 92, 116, 0);

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        Constants.showBubbleDiscussion = false;

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.toolbar))
                .setPrimaryText("See Discussion thread")
                .setSecondaryText(secondaryText)
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    if (state == 8) {
                        prompt.dismiss();

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvdisc", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();
                    }
                }).show();
    }

    private void keyDownSendBtn() {

        try {

            final EditText eText = findViewById(R.id.chatText);
            String pingTxt = eText.getText().toString();

            if (!pingTxt.trim().isEmpty()) { //verify the new ping text is non-empty otherwise do not reset the send ping button
                MyContact selectedContactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                // Sending is blocked for a group (type 2) in which this user is marked inactive
                // (isActive 0).
                if (selectedContactProfile != null && selectedContactProfile.contactType == 2 && selectedContactProfile.isActive == 0) {
                    ShowToast("You don't seem to be part of this group");
                    return;
                }

                // In mode 1 the typed text goes to the contact picker as a plain text message
                // (type 0, direction 1) instead of being sent in this conversation.
                if (invokeMode == 1) {
                    selectContactsToSend(pingTxt, 0, null, 1, null, "");
                    return;
                }

                // The reply type is copied into a local. The UI runnable then uses the value from
                // the moment of sending, not whatever the static field holds when it runs.
                final int replyType = typeofMsgRepliedTo;

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            eText.setText("");
                            ImageView btnThumbsUp = findViewById(R.id.impMsg);
                            btnThumbsUp.setBackgroundResource(R.drawable.imp_msg_unselected_6);

                            lstConvList.smoothScrollToPosition(convViewAdapter.getCount());

                            // A value above -1 means a reply was pending. The list margin and the
                            // quoted-message panel are restored only in that case.
                            if (replyType > -1) {//previous msg being replied to, reset subsequent UI Controls.
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
                                params.bottomMargin = 0;
                                lstConvList.setLayoutParams(params);

                                View lytPingToSend = findViewById(R.id.replyToTextSection);
                                lytPingToSend.findViewById(R.id.lytPostedSection).setVisibility(View.GONE);
                                lytPingToSend.findViewById(R.id.lytPostedSectionImg).setVisibility(View.GONE);
                                lytPingToSend.findViewById(R.id.lytPostedSectionFile).setVisibility(View.GONE);
                                lytPingToSend.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                    }

                });

                sendPing(pingTxt);
                amTypingSent = false;

                // The receipt is sent only while a current contact is set.
                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
                    XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, 202, null, false);

                showBubbleDiscussion();
            } else if (inAudioMode) {
                if (!hasSpeechPermissions) {
                    ShowToast("Please turn on Audio permissions");
                    return;
                }

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");

                try {
                    startActivityForResult(intent, 3948);
                } catch (ActivityNotFoundException a) {
                    ShowToast("Sorry, your device does not seem to support this feature");
                }
            }
        } catch (Exception ex) {
        }
    }

    private void doForward() {

        int position = -1;

        try {

            // Only the first checked position is forwarded, and nothing happens if no row is
            // checked.
            SparseBooleanArray checkedItems = lstConvList.getCheckedItemPositions();
            if (checkedItems != null && checkedItems.size() > 0) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        position = checkedItems.keyAt(i);
                        break;
                    }
                }
            }

            if (position < 0)
                return;

            ConvRowItem rowItem = (ConvRowItem) convViewAdapter.getItem(position);
            // Image rows (type 1) are split on ":::". Exactly two parts uses the second, so
            // "a:::b" forwards "b". No separator, or more than two parts, uses the first part.
            String[] messageParts = rowItem.message.split(":::");
            String message;
            int msgType = rowItem.msgtype;

            if (msgType == 1) {
                if (messageParts.length == 2)
                    message = messageParts[1];
                else
                    message = messageParts[0];
            } else
                message = rowItem.message;

            byte[] imageData = rowItem.getImage();
            int msgDirection = rowItem.msgdirection;

            if (msgType == 1) {
                if (!MessagesHelper.getMessageInstance().isImageAvailable(message, rowItem.msgdirection)) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please download image before forwarding");
                    return;
                }
            } else if (msgType == 107 || msgType == 111 || msgType == 113 || msgType == 115) {
                Offer offer = new Gson().fromJson(rowItem.message, Offer.class);
                OrderRowItem orderRowItem = DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

                if (orderRowItem != null) {
                    offer.offerDateInMs = orderRowItem.offerDateInMs;
                    offer.quotedPrice = orderRowItem.quotedPrice;
                    offer.finalisedPrice = orderRowItem.finalisedPrice;
                    offer.allItemsCovered = orderRowItem.allItemsCovered;
                    message = new Gson().toJson(offer);
                } else {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, could not fetch Order details");
                    return;
                }
            } else if (msgType == 109 || msgType == 112) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, you cannot forward a medicine order");
                return;
            }

            String pingedBy = "";
            Date pingedAt;

            // Direction 1 is a message sent by this user. For group contacts (type 2), the group
            // member who posted it is used instead of the contact name.
            if (rowItem.msgdirection == 1)
                pingedBy = MessagesHelper.getMessageInstance().getMyUserName();
            else {
                if (MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType == 2)
                    pingedBy = rowItem.grpPingSenderUserName;
                else
                    pingedBy = rowItem.user_name;
            }

            // A recorded original poster and time take precedence over the sender derived above,
            // so re-forwarded messages keep their first attribution.
            pingedBy = rowItem.msgPostedBy != null ? rowItem.msgPostedBy : pingedBy;
            pingedAt = rowItem.msgPostedAt != null ? rowItem.msgPostedAt : rowItem.msgDateTime;

            showBubbleForForward(message, msgType, imageData, msgDirection, pingedBy, pingedAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showBubbleForForward(String msg, int msgType, byte[] image, int msgDirection, String pinger, Date pingedAt) {
        // Once the tip has been seen, the confirmation dialog opens directly.
        if (!Constants.showBubbleFwd) {
            confirmForward(msg, msgType, image, msgDirection, pinger, pingedAt);
            return;
        }

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.chatText))
                .setPrimaryText("Choose Yes while forwarding message")
                .setSecondaryText("You will share with others, Nuway ID of person who sent you the message\n\nNo more anonymous Forwards")
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    if (state == 8) {
                        prompt.dismiss();

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvfwd", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();

                        // Forwarding continues only through this state-8 branch, and the tip flag
                        // is cleared only here. Any other way the prompt ends leaves both the flag
                        // and the forward untouched.
                        Constants.showBubbleFwd = false;
                        confirmForward(msg, msgType, image, msgDirection, pinger, pingedAt);
                    }
                }).show();
    }

    private void confirmForward(final String msg, final int msgType, final byte[] image, final int msgDirection, final String pinger, final Date pingedAt) {
        final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SecondScreen.this);
        // The dialog is created before the buttons are set so that both click listeners can
        // capture it and dismiss it.
        final AlertDialog alertDialog1 = alertDialog.create();
        alertDialog.setTitle("Forward message")
                .setMessage("Do you wish to tell others who posted this message ?")
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog1.dismiss();
                        forwardMessage(msg, msgType, image, msgDirection, pinger, pingedAt);
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog1.dismiss();
                        // Choosing No passes null sender and time, so forwardMessage sends an
                        // empty time string and no attribution.
                        forwardMessage(msg, msgType, image, msgDirection, null, null);
                    }
                });

        alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog1.show();
    }

    private void forwardMessage(String msg, int msgType, byte[] image, int msgDirection, String pinger, Date pingedAt) {
        try {
            // A null time becomes an empty string. The time part uses hyphens, not colons.
            String pingedOriginallyAt = pingedAt != null ? (Utils.DateTimeToString(pingedAt, "dd-MM-yyyy HH-mm-ss")) : "";
            selectContactsToSend(msg, msgType, image, msgDirection, pinger, pingedOriginallyAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void resetReplyAttrs() {
        idOfMsgRepliedTo = -1;
        idOfOrigPost = -1;
        userWhoSentMsg = null;

        sendReplyTo = null;
        replyTextAt = null;
        txtOfMsgRepliedTo = null;
        typeofMsgRepliedTo = -1;
    }

    private void selectContactsToSend(String pingTxtToSend, int msgTypeToFwd, byte[] attachment, int msgDirectionToSend, String pingedBy, String pingedAt) {
        try {
            String attachmentPath = getFilePath(pingTxtToSend, msgTypeToFwd, attachment, msgDirectionToSend);
            // Types 1, 2 and 3 need a file on disk, so they stop here without one. Other types may
            // go on with a null path.
            if (attachmentPath == null && (msgTypeToFwd == 1 || msgTypeToFwd == 2 || msgTypeToFwd == 3)) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attachment not found, please check");
                return;
            }

            Intent sendToOtherContacts = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, com.obvavio.cclib.SelectContactsGridView.class);
            sendToOtherContacts.putExtra("src", 3);      //setting data for next activity
            sendToOtherContacts.putExtra("newpingtxt", pingTxtToSend);
            sendToOtherContacts.putExtra("isimp", isSetAsImportant);
            sendToOtherContacts.putExtra("filetype", msgTypeToFwd);
            sendToOtherContacts.putExtra("filepath", attachmentPath);
            sendToOtherContacts.putExtra("by", pingedBy);
            sendToOtherContacts.putExtra("at", pingedAt);

            // The importance mark applies to one send only and is cleared once it is copied into
            // the intent.
            isSetAsImportant = false;

            Utils.storeLastScreenName(ChatMainScreen.class.getName());

            startActivity(sendToOtherContacts);
            // This screen is finished so the contact picker replaces it. The stored last-screen
            // name points back to ChatMainScreen.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendGroupSms(String rootMsgReceivedString) {
        ArrayList<String> listOfMobileNumbers = DbHelper.getDbHelperInstance().getGroupPhoneNumbers(rootMsgReceivedString);

        if (listOfMobileNumbers.size() > 0) {
            // Numbers are joined with semicolons, so ["111","222"] becomes "sms:111;222". An empty
            // list shows a toast instead of opening the SMS app.
            String mobNumbersColonSeparated = TextUtils.join(";", listOfMobileNumbers);
            Intent sndSms = new Intent(Intent.ACTION_VIEW);
            sndSms.setData(Uri.parse("sms:" + mobNumbersColonSeparated));
            startActivity(sndSms);
        } else {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("No one in this group has a Mobile Number listed");
        }
    }

    private void startAudioRecording() {
        // MediaRecorder requires this order: audio source, then output format, then encoder, then
        // output file, then prepare() and start(). Reordering these calls makes the recorder throw
        // IllegalStateException.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        File dir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Audio/Outgoing");
        if (!dir.exists())
            dir.mkdirs();

        File audioClipFile = new File(dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".3gp");
        // The File overload of setOutputFile is used only above API 26. In that branch
        // audioClipPath holds a FileProvider content URI string. Below it, audioClipPath holds a
        // plain absolute path, so anything reading audioClipPath must accept both forms.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            mediaRecorder.setOutputFile(audioClipFile);
            Uri uriFromFile = FileProvider.getUriForFile(SecondScreen.this, getResources().getString(R.string.file_provider_authority), audioClipFile);
            audioClipPath = uriFromFile.toString();
        } else {
            mediaRecorder.setOutputFile(audioClipFile.getAbsolutePath());
            audioClipPath = audioClipFile.getAbsolutePath();
        }

        // audioClipPath is already set at this point, so it is non-null even if prepare() or
        // start() fails. The recording label only appears after a successful start.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            TextView lblRecordAudio = findViewById(R.id.lblRecordAudio);
            lblRecordAudio.setVisibility(View.VISIBLE);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
