package com.obvavio.cclib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.mbs.emoticon.EmojiconEditText;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Conversation screen. It receives events through the implemented listener interfaces and runs its
 * network and database work on MyThread, handing view changes back to the UI thread.
 */
public class SecondScreen extends AppCompatActivity implements
        View.OnClickListener, Events, IEventsProgressInd, IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry, CustomConvAdapter.EventsListener {

    /**
     * Used by MyRunnable to retitle the block item. Title changes are skipped while it is null.
     */
    private Menu menuActionItems;
    /**
     * Non-null only while the item selection action mode is open.
     */
    private Menu menuContextActionItems;
    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;
    private boolean inLongClickMode;
    /**
     * The selection and reply state below is static, so it is shared by every instance of this
     * screen and survives when the activity is recreated.
     */
    private static SparseBooleanArray selectedItemsList = new SparseBooleanArray();
    private static boolean amTypingSent = false;
    private static String txtOfMsgRepliedTo;
    private static int typeofMsgRepliedTo = -1;
    private static String sendReplyTo;
    private static ArrayList<MyMessage> messages;
    private static String userWhoSentMsg;
    private static long idOfMsgRepliedTo;
    private static long idOfOrigPost;
    private static String replyTextAt;

    private class ItemSelectActionBarCallBack implements ActionMode.Callback {

        /**
         * Returning false tells the framework the menu was not changed, because it is built once
         * in onCreateActionMode.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;

        }

        /**
         * Leaving the action mode resets the adapter's multi-selection, the marks, the stored menu
         * and the long-click flag.
         */
        public void onDestroyActionMode(ActionMode mode) {
            try {
                convViewAdapter.multiSelectionMode = false;
                unMarkAllItems();
                menuContextActionItems = null;
                inLongClickMode = false;
            } catch (Exception e) {
            }

        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                getMenuInflater().inflate(R.menu.second_screen_item_select_context_menu, menu);
                menuContextActionItems = menu;

                menu.findItem(R.id.item_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = menu.findItem(R.id.item_recall);
                // Recall is offered only when a current contact exists and its user name is
                // neither 1800000000 nor 1800000001. Otherwise the item keeps the visibility it
                // has in the menu resource.
                if (item != null && MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                    if (!MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase("1800000000"))
                        if (!MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase("1800000001")) {
                            item.setVisible(true);
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                }

                menu.findItem(R.id.item_copytext).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_copyconv).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            } catch (Exception e) {
            }
            // Returning true starts the action mode even if menu setup threw partway through.
            return true;

        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            String msgRepliedTo = null;
            try {
                int id = item.getItemId();
                if (id == R.id.item_forward) {
                    doForward();
                } else if (id == R.id.item_delete) {
                    deleteSelectedItems();
                } else if (id == R.id.item_copytext) {
                    copySelectedItems();
                } else if (id == R.id.item_recall) {
                    selectedItemsList = lstConvList.getCheckedItemPositions();
                    // The clone gives the recall thread its own copy. The live array belongs to
                    // the ListView and is changed when the mode is finished and the choice mode is
                    // reset further down.
                    SparseBooleanArray scu = selectedItemsList.clone();

                    MyThread obj = new MyThread();
                    obj.callType = MyThread.RECALLMSGS;
                    obj.inputObj = scu;
                    obj.start();
                } else if (id == R.id.item_copyconv) {
                    copySelectedConversations();
                } else if (id == R.id.item_convthrd) {
                    showDiscussion();
                } else if (id == R.id.item_reply) {
                    msgRepliedTo = replyToMsg();
                } else if (id == R.id.item_info) {
                    try {
                        selectedItemsList = lstConvList.getCheckedItemPositions();

                        // Only the first entry of the checked positions is used. An entry can be
                        // present with value false when its row was unchecked, and then no info is
                        // shown.
                        if (selectedItemsList.size() > 0) {
                            if (selectedItemsList.valueAt(0)) {
                                ConvRowItem temp = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(0));

                                int contactType = MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType;

                                try {
                                    // For contact type 2, info opens only for ping status 41 or
                                    // 39. Any other status shows nothing.
                                    if (contactType == 2) {
                                        if (temp.pingStatus == 41 ||
                                                temp.pingStatus == 39) {
                                            Intent iToShowMsgText = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RecallStatus.class);
                                            iToShowMsgText.putExtra("grpun", temp.user_name);
                                            iToShowMsgText.putExtra("msgid", temp.msgIdFromOrigin);
                                            String whatToShow;
                                            // Type 0 shows the message text. Types 1 to 3 show a
                                            // labelled send time, and any other type shows a
                                            // generic one.
                                            switch (temp.msgtype) {
                                                case 0:
                                                    whatToShow = temp.message;
                                                    break;
                                                case 1:
                                                    whatToShow = "Image sent @" + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                case 2:
                                                    whatToShow = "Video sent @" + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                case 3:
                                                    whatToShow = "File sent @" + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                default:
                                                    whatToShow = "Message sent @ " + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm");
                                            }
                                            iToShowMsgText.putExtra("msgtxt", whatToShow);
                                            startActivity(iToShowMsgText);
                                        }
                                    } else {
                                        String messageToShow;
                                        // Direction 0 is a received message. For a sent message,
                                        // the delivery time is looked up first. Without one, the
                                        // send time is shown and "Awaiting delivery receipt" is
                                        // appended directly after it, with no separator.
                                        if (temp.msgdirection == 0) {
                                            messageToShow = "Received @\n" + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm");
                                        } else {
                                            Date delTime = DbHelper.getDbHelperInstance().getMsgDeliveredTime(temp.messageid, temp.user_name);
                                            if (delTime != null) {
                                                messageToShow = "Delivered @\n" + Utils.DateTimeToString(delTime, "dd-MMM-yyyy HH:mm");
                                            } else {
                                                messageToShow = "Sent @\n" + Utils.DateTimeToString(temp.msgDateTime, "dd-MMM-yyyy HH:mm") + "Awaiting delivery receipt";
                                            }
                                        }
                                        Intent iToSearchSubMsg = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                        iToSearchSubMsg.putExtra("freetext", messageToShow);
                                        iToSearchSubMsg.putExtra("justtxt", "y");
                                        startActivity(iToSearchSubMsg);
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // This runs after every item, including unknown ids. It closes the mode and leaves
                // the list and adapter out of multi-selection before any reply preview is shown.
                try {
                    mode.finish();
                    lstConvList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    convViewAdapter.multiSelectionMode = false;
                    if (msgRepliedTo != null) {
                        // The reply descriptor is split on ":::" into seven fields: 0 sender, 1
                        // message id, 2 text, Base64 image or file attributes, 3 time text, 4
                        // type, 5 name shown as sender, 6 original post id.
                        String[] contactDetails = msgRepliedTo.split(":::");
                        int msgType = -1;
                        // With any field count other than seven, msgType stays -1, so neither the
                        // type-81 branch nor the preview branch runs.
                        if (contactDetails.length == 7) {
                            msgType = Integer.valueOf(contactDetails[4]);
                        }

                        // The type is stored statically because the REPLYTOMSG thread reads it
                        // from this field.
                        typeofMsgRepliedTo = Integer.valueOf(contactDetails[4]);
                        // location replies open a separate conversation screen
                        if (msgType == 81) {
                            MyThread obj = new MyThread();
                            obj.callType = MyThread.REPLYTOMSG;
                            obj.inputObj = contactDetails;
                            obj.start();
                        } else if (msgType > -1) {
                            userWhoSentMsg = contactDetails[0];
                            idOfMsgRepliedTo = Long.valueOf(contactDetails[1]);
                            replyTextAt = contactDetails[3];
                            String user_occup = contactDetails[5];
                            idOfOrigPost = Long.valueOf(contactDetails[6]);

                            switch (msgType) {
                                case 0: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    // Every type reuses the replyToTextSection container and shows
                                    // a different inner layout inside it. The close button
                                    // receives both, so it can hide the inner layout and the
                                    // container together.
                                    View replyToTextSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToTextSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToTextSection.findViewById(R.id.lytPostedSection);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToTextSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    TextView tv = (TextView) lytPostedSection.findViewById(R.id.txtMsgBeingRespondedTo);
                                    tv.setText(txtOfMsgRepliedTo);
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(user_occup);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToTextSection;
                                    // Posting to the list queues showReplySection on the UI
                                    // thread, so it runs after this callback returns and the
                                    // section has been made visible.
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                                case 1: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    String imageString = contactDetails[2];
                                    View replyToImgSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToImgSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToImgSection.findViewById(R.id.lytPostedSectionImg);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToImgSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    ImageView imgPref = (ImageView) lytPostedSection.findViewById(R.id.imageReceived);

                                    // Flag 0 is Base64.DEFAULT. If the decode yields no bytes or
                                    // no drawable, the image view keeps whatever it showed before.
                                    byte[] decodedByte = Base64.decode(imageString, 0);
                                    if (decodedByte != null && decodedByte.length > 0) {
                                        Drawable dwImage = Utils.byteToDrawable(decodedByte);
                                        if (dwImage != null) {
                                            imgPref.setImageDrawable(dwImage);
                                        }

                                    }

                                    TextView tv;
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(user_occup);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToImgSection;
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                                case 3:
                                case 2: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    String fileName = contactDetails[2];
                                    View replyToFileSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToFileSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToFileSection.findViewById(R.id.lytPostedSectionFile);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToFileSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    // File attributes are comma separated: 0 is the display name
                                    // and 2 is the raw size. With fewer than three parts, name,
                                    // type and size are left unchanged.
                                    String[] fileAttributes = fileName.split(",");
                                    if (fileAttributes.length > 2) {
                                        TextView tv = (TextView) lytPostedSection.findViewById(R.id.fileDisplayName);
                                        tv.setText(fileAttributes[0]);

                                        tv = (TextView) lytPostedSection.findViewById(R.id.fileType);

                                        String fileExtn;
                                        // Any name ending in "pdf" counts as a PDF, with or
                                        // without a dot before it. Every other name takes its
                                        // extension from Utils.getFileExtn.
                                        if (fileAttributes[0].toLowerCase().endsWith("pdf")) {
                                            fileExtn = "PDF";
                                        } else {
                                            fileExtn = Utils.getFileExtn(fileAttributes[0], true);
                                        }
                                        tv.setText(fileExtn != null ? fileExtn.toUpperCase() : "");

                                        tv = (TextView) lytPostedSection.findViewById(R.id.fileSize);
                                        tv.setText(Utils.getByteSizeToDisplay(fileAttributes[2]));
                                    }

                                    TextView tv;
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(user_occup);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToFileSection;
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                            }
                            EmojiconEditText chatText = (EmojiconEditText) SecondScreen.this.findViewById(R.id.chatText);
                            chatText.requestFocus();
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // An exception in the item dispatch skips the cleanup block and returns false.
                return false;
            }
            return false;

        }
    }

    /**
     * A one-shot background worker; callType picks the job. inputObj must match that job: a
     * SparseBooleanArray for RECALLMSGS, a String for SENDPING, a String[] for REPLYTOMSG and an
     * ArrayList<String> for DELETEFROMDB. The activity reference is passed only to DELETEFROMDB
     * and SHOWSTICKYNOTE.
     */
    private static class MyThread extends Thread {
        private static final int SETASREAD = 1; //set all messages as read
        private static final int RECALLMSGS = 2; //sends recall ping to server
        private static final int REQONLINESTATUS = 3; //requests online status of the contact
        private static final int SENDPING = 4; //sends ping for the conversation
        private static final int REPLYTOMSG = 5; //reply to a particular message
        private static final int BLOCKCNT = 6; //block contact
        private static final int GETNEXTSET = 7; //reloads the conversation with 100 more messages
        private static final int STARTEDTYPING = 9; //started typing message
        private static final int STOPPEDTYPING = 10; //stopped typing message
        private static final int DELETEFROMDB = 11; //deletes items from db
        private static final int SHOWSTICKYNOTE = 12; //show sticky note if available

        private int callType;
        private Object inputObj;
        private WeakReference<Activity> activity;

        public void run() {
            try {
                String origThreadName = Thread.currentThread().getName();
                // The thread is renamed after its call type for the length of the run. For
                // example, GETNEXTSET runs as "ConvScr:7". The name is restored at the end of a
                // normal run.
                Thread.currentThread().setName("ConvScr:" + String.valueOf(callType));
                switch (callType) {
                    case SETASREAD: {
                        setMessagesAsRead();
                        break;
                    }
                    case RECALLMSGS: {
                        recallMessages((SparseBooleanArray) inputObj);
                        break;
                    }
                    case REQONLINESTATUS: {
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                            requestOnlineStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                        }
                        break;
                    }
                    case STARTEDTYPING: {
                        // This flag records which typing notice, 201 or 202, was sent last.
                        amTypingSent = true;
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, 201, null, false);
                        break;
                    }
                    case STOPPEDTYPING: {
                        amTypingSent = false;
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, 202, null, false);
                        break;
                    }
                    case SENDPING: {
                        if (inputObj != null) {
                            sendPing((String) inputObj);
                        }
                        break;
                    }
                    case REPLYTOMSG: {
                        String[] contactDetails = (String[]) inputObj;
                        if (contactDetails != null) {
                            ReplyToMsgAttributes repTo = new ReplyToMsgAttributes();
                            repTo.sendReplyTo = contactDetails[0];
                            repTo.userWhoSentMsg = contactDetails[0];
                            repTo.idOfMsgRepliedTo = Long.valueOf(contactDetails[1]);
                            repTo.txtOfMsgRepliedTo = contactDetails[2];
                            // The parse pattern uses a two-digit year. The info dialog formats
                            // with a four-digit year instead.
                            repTo.replyTextAt = Utils.StringToDateTime(contactDetails[3], "dd-MMM-yy HH:mm");
                            // This value is read from the static field. It was set on the UI
                            // thread before start() was called, and Thread.start makes that write
                            // visible to this thread.
                            repTo.typeofMsgRepliedTo = SecondScreen.typeofMsgRepliedTo;

                            Utils.openConversationScreen(repTo);
                        }
                        break;
                    }
                    case BLOCKCNT: {
                        blockContact();
                        break;
                    }
                    case GETNEXTSET: {
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                            if (messages != null) {
                                try {
                                    // The query reloads the conversation with 100 more rows than
                                    // are now held. For example, 250 messages loaded leads to a
                                    // request for 350.
                                    int sizeCurr = messages.size();

                                    messages.clear();
                                    messages.addAll(DbHelper.getDbHelperInstance().getCurrContactConv(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, 2, sizeCurr + 100, 0L));
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case DELETEFROMDB: {
                        ArrayList<String> temp = (ArrayList<String>) inputObj;
                        deleteItemsFromDb(activity, temp);
                        break;
                    }
                    case SHOWSTICKYNOTE: {
                        getStickyNote(activity);
                        break;
                    }

                    default:
                        break;
                }
                Thread.currentThread().setName(origThreadName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Touches views, the adapter and the menu, so it must run on the UI thread. It is an inner
     * class because it needs this screen's fields.
     */
    private class MyRunnable implements Runnable {
        private static final int LISTDATACHANGED = 1; //refresh the conversation list
        private static final int ATTACHEVENTSONLOAD = 2; //attach all events on load
        private static final int SETBLOCKTITLE = 3; //set the action bar to block
        private static final int SETUNBLOCKTITLE = 4; //set the action bar to unblock
        private static final int SETEDITELEMENTS = 5; //disable compose elements

        private int runCategory;
        private Object inputObj;

        @Override
        public void run() {
            try {
                switch (runCategory) {
                    case LISTDATACHANGED: {
                        convViewAdapter.notifyDataSetChanged();
                        break;
                    }
                    case ATTACHEVENTSONLOAD: {
                        attachAllEventsOnLoad();
                        break;
                    }
                    case SETBLOCKTITLE: {
                        if (menuActionItems != null) {
                            MenuItem blockItem = menuActionItems.findItem(R.id.convScrBlockcontact);
                            if (blockItem != null) {
                                blockItem.setTitle(R.string.action_block);
                            }
                        }
                        break;
                    }
                    case SETUNBLOCKTITLE: {
                        if (menuActionItems != null) {
                            MenuItem blockItem = menuActionItems.findItem(R.id.convScrBlockcontact);
                            if (blockItem != null) {
                                blockItem.setTitle(R.string.action_unblock);
                            }
                        }
                        break;
                    }
                    case SETEDITELEMENTS: {
                        if (inputObj != null) {
                            WeakReference<Activity> tempActivity = (WeakReference<Activity>) inputObj;
                            if (tempActivity != null) {
                                // SETEDITELEMENTS expects a WeakReference to the activity in
                                // inputObj. It disables the compose box and the send button, and
                                // the attach view too when this layout has one.
                                EditText editText1 = (EditText) tempActivity.get().findViewById(R.id.chatText);
                                editText1.setEnabled(false);
                                ImageView sendText = (ImageView) tempActivity.get().findViewById(R.id.Send);
                                sendText.setEnabled(false);
                                View attach = SecondScreen.this.findViewById(R.id.imgAttach);
                                if (attach != null)
                                    attach.setEnabled(false);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
