package com.obvavio.cclib;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import java.util.ArrayList;

public class SecondScreen extends AppCompatActivity implements
        View.OnClickListener, Events, IEventsProgressInd, IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry,
        CustomConvAdapter.EventsListener {

    /**
     * These lists are static and shared by all instances. Checked list positions index straight
     * into convRowItems, header rows included.
     */
    private static ArrayList<MyMessage> messages;
    private static ArrayList<ConvRowItem> convRowItems;
    private static SparseBooleanArray selectedItemsList = new SparseBooleanArray();

    private CustomToolbar secondScreenToolBar;
    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;

    private int currBatchCount;
    private boolean hasSpeechPermissions = false;

    /**
     * Static, so the count is shared by every instance of this screen and survives the activity
     * being recreated.
     */
    private static int totalMsgsLoaded = 0;

    /**
     * Replaces the loaded messages with the thread of the first checked row's original post and
     * shows the close button. Nothing happens when no row is checked.
     */
    private void showDiscussion()
    {
        SparseBooleanArray items = lstConvList.getCheckedItemPositions();
        int keyFound = -1;
        if(items != null && items.size() > 0) {
            for(int i=0;i<items.size();i++) {
                if(items.valueAt(i) == true) {
                    keyFound = items.keyAt(i);
                    break;
                }
            }
        }

        if( keyFound < 0) return;

        ConvRowItem rowItem = (ConvRowItem) convViewAdapter.getItem(keyFound);

        messages.clear();
        messages.addAll(DbHelper.getDbHelperInstance()
                .getCurrContactConv(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName,
                        3, 0, rowItem.msgIdOfOrigPost));
        // Zero skips no messages, so getConversations starts from the newest message of the
        // thread.
        currBatchCount = 0;
        convRowItems.clear();
        convRowItems.addAll(0, getConversations());

        // UI changes go through runOnUiThread, so this method may run off the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convViewAdapter.notifyDataSetChanged();
                View img = findViewById(R.id.imgCloseConvThrd);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(SecondScreen.this);
            }
        });
    }

    /**
     * Builds a reply string from the last checked row, with seven ":::"-separated fields: sender
     * user name, id, text, date, type, sender name, original post id. Returns null when nothing is
     * checked, the type is unsupported, or an image can't be read.
     */
    private String replyToMsg() {
        SparseBooleanArray items = lstConvList.getCheckedItemPositions();
        selectedItemsList = items;
        ConvRowItem rowItem = null;
        // Scanning from the end picks the highest checked position.
        for(int i=items.size() - 1; i >= 0; i--) {
            if(items.valueAt(i) == true) {
                rowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));
                break;
            }
        }

        String senderUName = null;
        String senderName = null;
        if(rowItem == null) return null;
        if(rowItem.msgdirection == 1) {
            senderUName = MessagesHelper.getMessageInstance().getMyUserName();
            senderName = "Me";
        }
        else {
            MyContact contact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
            if(contact.contactType == 1) {
                senderUName = rowItem.user_name;
                senderName = contact.displayName;
            }
            else {
                rowItem.user_name.equalsIgnoreCase("100000000");
                if (rowItem.grpPingSenderUserName!= null) {
                    senderUName = rowItem.grpPingSenderUserName;
                }
                else {
                    senderUName = rowItem.user_name;
                }
                if (rowItem.grpPingSenderName != null) {
                    senderName = rowItem.grpPingSenderName;
                }
                else {
                    senderName = senderUName;
                }
            }
        }
        // Incoming rows with three parts become the file name of part 0 plus ",xx," plus part 2.
        // Outgoing rows with four parts use parts 2 and 3. Anything else keeps part 0.
        String[] msgParts = rowItem.message.split(":::");
        String msg = null;
        if(rowItem.msgdirection == 0) {
            if(msgParts.length == 3) {
                msg = Utils.getFileName(msgParts[0])+",xx," + msgParts[2];
            }
            else {
                msg = msgParts[0];
            }
        }
        else {
            if(msgParts.length == 4) {
                msg = msgParts[2]+",xx," + msgParts[3];
            }
            else {
                msg = msgParts[0];
            }
        }

        long msgId = rowItem.messageid;
        long origMsgId = rowItem.msgIdOfOrigPost;

        int msgtype = rowItem.msgtype;
        String dateStr = Utils.DateTimeToString(rowItem.msgDateTime, "dd-MMM-yy HH:mm");
        if(msgtype == 0 || msgtype == 2 || msgtype == 3 || msgtype == 81) {
            return senderUName + ":::" + msgId + ":::" + msg + ":::" + dateStr + ":::" + msgtype
                    + ":::" + senderName + ":::" + origMsgId;
        }
        else if(msgtype == 1) {
            byte[] imgBytes;
            StringBuilder imgStrBuilder = new StringBuilder();
            if(rowItem.image != null) {
                imgBytes = Utils.drawableToByteArray(rowItem.image);
            }
            else {
                // Without a cached drawable, the image is loaded only if the file named in the
                // message exists. Otherwise no reply is built.
                if(rowItem.msgdirection == 0) {
                    String[] parts = rowItem.message.split(",");
                    if(parts.length == 4 && Utils.fileExists(parts[0]) == true) {
                        imgBytes = Utils.drawableToByteArray(
                                MessagesHelper.getMessageInstance().getBitmap(rowItem.messageid));
                    }
                    else {
                        return null;
                    }
                }
                else {
                    String[] parts = rowItem.message.split(":::");
                    if(Utils.fileExists(parts[0]) == true) {
                        imgBytes = Utils.drawableToByteArray(
                                MessagesHelper.getMessageInstance().getBitmap(rowItem.messageid));
                    }
                    else {
                        return null;
                    }
                }
            }
            if(imgBytes != null && imgBytes.length > 0) {
                // Base64.DEFAULT inserts line breaks into the encoded text, and the text is
                // embedded as one ":::" field.
                imgStrBuilder.append(Base64.encodeToString(imgBytes, Base64.DEFAULT));
                return senderUName + ":::" + msgId + ":::" + imgStrBuilder.toString() + ":::"
                        + dateStr + ":::" + msgtype  + ":::" + senderName + ":::" + origMsgId;
            }
            return null;
        }
        else if(msgtype == 83) {
            // Type 83 is sent on with type 0 in the type field.
            return senderUName + ":::" + msgId + ":::" + msg + ":::" + dateStr + ":::" + 0
                    + ":::" + senderName + ":::" + origMsgId;
        }
        else {
            return null;
        }
    }

    /**
     * Walks the checked positions from last to first and tries to recall each one. Any exception
     * ends the whole pass silently, so later items are skipped and no toast is shown.
     */
    private static void recallMessages(SparseBooleanArray items) {
        try {
            String userName = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;
            int count = items.size();
            boolean hasMessagesRecalled = false;
            boolean isGrpRecall = false;

            for (int i = count - 1; i >= 0; i--) {
                if (items.valueAt(i) == true) {
                    // Lets collect the info of the message we have to recall
                    ConvRowItem recallItem = convRowItems.get(items.keyAt(i));
                    boolean isRecallable = isEligibleForRecall(recallItem);
                    // A group admin may recall any message of the group
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType == 2) {
                        isGrpRecall = MessagesHelper.getMessageInstance().amGroupAdmin(userName);
                        if (isGrpRecall) {
                            isRecallable = true;
                        }
                    }
                    if(isRecallable == false) continue;
                    long msgIdToRecall;
                    // Outgoing rows use their own id. Incoming rows use msgIdFromOrigin, the id on
                    // the sender's side.
                    if(recallItem.msgdirection == 1) {
                        msgIdToRecall = recallItem.messageid;
                    }
                    else {
                        msgIdToRecall = recallItem.msgIdFromOrigin;
                    }

                    // A message still pending with status 15 is settled locally with status 41 and
                    // no recall request is sent. The event fires only if the DB update changed a
                    // row.
                    if(deletedFromOutboxPendingList(msgIdToRecall, userName) == true) {
                        int predictedStatus = 41;
                        if(DbHelper.getDbHelperInstance().updateUserMessageStatus(msgIdToRecall,null,predictedStatus,
                                recallItem.msgdirection, userName, isGrpRecall, -1L) > 0) {
                            EventsHandler.getEventHandlerInstance().invokeDataChanged(userName, msgIdToRecall,
                                    null, recallItem.msgdirection,predictedStatus,"ALL");
                        }
                        hasMessagesRecalled = true;
                        continue;
                    }

                    String msgToSend = "rc:#:"+msgIdToRecall;
                    MyMessage message = new MyMessage(msgIdToRecall, userName,
                            userName+"@xmpp.example",
                            -1, msgToSend, null, 40, null ,
                            null, null, null, msgIdToRecall, -1L, null, null, null,
                            -1, null, 1, null, false, 15, Boolean.valueOf(false), Boolean.valueOf(false));
                    PendingMessage pmsg = new PendingMessage();
                    pmsg.setMessage(message);
                    pmsg.setContactType(MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType);
                    pmsg.setPingStatus(15);
                    String msgIdKey = MessagesHelper.getMessageInstance().getHashMapKey(msgIdToRecall, userName,
                            40);
                    // The pending entry is stored before sending, so a reply to the request can be
                    // matched against it.
                    MessagesHelper.getMessageInstance().hmPendingMessages.put(msgIdKey, pmsg);
                    XMPPConnHelper.getXmppConnInstance().sendRecallReq(MessagesHelper.
                            getMessageInstance().getCurrentContactProfile(),msgIdToRecall,pmsg,isGrpRecall);

                    DbHelper dbHelper = DbHelper.getDbHelperInstance();
                    // The status is predicted before any reply arrives: 41 for groups, 39
                    // otherwise. It is written to the DB, to the chat row when that row shows this
                    // message, and to listeners.
                    int predictedStatus = pmsg.getContactType() == 2 ? 41 : 39;
                    dbHelper.updateUserMessageStatus(msgIdToRecall, null, predictedStatus,
                            recallItem.msgdirection, userName, isGrpRecall, -1L);

                    RowItem currRow = MessagesHelper.getMessageInstance().getChatRow(userName);
                    predictedStatus = pmsg.getContactType() == 2 ? 41 : 39;
                    if(currRow != null && currRow.getMessageID() == msgIdToRecall) {
                        currRow.setPingStatus(predictedStatus);
                    }
                    EventsHandler.getEventHandlerInstance().invokeStatusChanged(userName, msgIdToRecall,
                            recallItem.msgdirection, predictedStatus, "ALL");

                    hasMessagesRecalled = true;
                }
            }
            if(hasMessagesRecalled == true) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recall is initiated");
            }
            else {
                IEventsHandlerProgressInd.getEventHandlerInstance()
                        .showToast("Could not initiate Recall, check if message is already read");
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns true only for a pending entry with status 15. Any entry found is marked processed,
     * whatever its status. A null map, a missing entry or an exception gives false.
     */
    private static boolean deletedFromOutboxPendingList(long msgIdToRecall, String currUserName) {
        try {
            if(MessagesHelper.getMessageInstance().hmPendingMessages != null) {
                // The key is the id followed directly by the user name, so 123 and "bob" give
                // "123bob".
                String msgIdKey = String.valueOf(msgIdToRecall) + currUserName;
                PendingMessage pmsg = MessagesHelper.getMessageInstance().hmPendingMessages.get(msgIdKey);
                if(pmsg == null) return false;
                pmsg.setProcessed(true);
                if(pmsg.getPingStatus() == 15) return true;
            }
        }
        catch (Exception ex) {
            // Stay silent
        }
        return false;
    }

    /**
     * Only outgoing messages whose pingStatus is not 34 qualify, and the listed types never do.
     */
    private static boolean isEligibleForRecall(ConvRowItem item) {
        boolean canBeRecalled = item.msgdirection == 1 && item.pingStatus != 34 ? true : false;
        if(canBeRecalled == false) return false;
        // Some message types can never be recalled
        int msgtype = item.msgtype;
        if(msgtype == 105 || msgtype == 107 ||
                msgtype == 109 || msgtype == 111 ||
                msgtype == 113 ||
                msgtype == 115 || msgtype == 116) {
            canBeRecalled = false;
        }
        return canBeRecalled;
    }

    /**
     * Choices are cleared before the choice mode is switched off, and the adapter is notified so
     * highlighted rows redraw.
     */
    private void unMarkAllItems() {
        try {
            lstConvList.clearChoices();
            convViewAdapter.removeSelection();
            convViewAdapter.notifyDataSetChanged();
            lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            selectedItemsList.clear();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes at most the newest 40 messages. With 55 messages, start is 15 and indices 15..54 load.
     * Setting currBatchCount to 1 makes the next getConversations call fetch the 40 before these.
     */
    private ArrayList<ConvRowItem> getLatestBatchOfConversations() {
        ArrayList<ConvRowItem> convList = new ArrayList<>();
        try {
            messages = MessagesHelper.getMessageInstance().getCurrContactConvLatestBatch();
            if (messages != null) {
                int size = messages.size();
                int start = 0;
                if (size > 40) {
                    start = size - 40;
                }

                for (int i = start; i < size; i++) {
                    MyMessage message = messages.get(i);
                    if(message.getMsgType() == 1) {
                        MessagesHelper.getMessageInstance().addImageToCache(message, true);
                    }
                    ConvRowItem item = Utils.MessageToConvRowItem(message);
                    if (item.isFirstMsgOfDay) {
                        // A first-of-day message gets a header row before it, built with id -1 and
                        // the flag true.
                        convList.add(new ConvRowItem(item.user_name,
                                Long.valueOf(-1L), item.msgDateTime, Boolean.valueOf(true)));
                    }
                    convList.add(item);
                    ++totalMsgsLoaded;
                }
                currBatchCount = 1;
            }
        } catch (Exception ex) {

        }
        return convList;
    }

    /**
     * Pages backwards through messages in blocks of 40, skipping the currBatchCount * 40 newest
     * ones. With 100 messages and currBatchCount 1, i starts at 59 and end is 19, so indices
     * 20..59 load. With currBatchCount 2, end stays -1 and indices 19..0 load. currBatchCount is
     * not advanced here.
     */
    private ArrayList<ConvRowItem> getConversations() {
        ArrayList<ConvRowItem> convList = new ArrayList<ConvRowItem>();
        try {
            int size = 0;
            if (messages != null) {
                size = messages.size();
            }
            int i = size - (currBatchCount * 40) - 1;

            int end = -1;
            // When 40 or fewer messages remain below the skipped block, end stays -1 and the loop
            // runs down to index 0. If i starts negative, nothing loads.
            if (size > (currBatchCount * 40) + 40) {
                end = i - 40;
            }

            for (; i > end; i--) {
                MyMessage message = messages.get(i);
                if(message.getMsgType() == 1) {
                    MessagesHelper.getMessageInstance().addImageToCache(message, true);
                }
                ConvRowItem item = Utils.MessageToConvRowItem(message);
                // Inserting at 0 while walking down keeps the list in ascending order. The day
                // header is inserted after its message, so it lands in front of it.
                convList.add(0, item);
                ++totalMsgsLoaded;
                if (item.isFirstMsgOfDay) {
                    convList.add(0, new ConvRowItem(item.user_name,
                            Long.valueOf(-1L), item.msgDateTime, Boolean.valueOf(true)));
                }
            }
        } catch (Exception ex) {
        }
        return convList;
    }

    private String getDisplayNameForReply(String userName, int msgdirection, String grpPingSenderUserName,
                                          String grpPingSenderDisplayName) {
        String senderName = null;
        if(msgdirection == 1) {
            senderName = "Me";
        }
        else {
            MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
            if(contact.contactType == 1) {
                senderName = contact.displayName;
            }
            else {
                if (grpPingSenderDisplayName == null) {
                    senderName =  grpPingSenderUserName != null ? grpPingSenderUserName: userName;
                }
                else {
                    senderName = grpPingSenderDisplayName;
                }
            }
        }
        return senderName;
    }

    private void launchFindMyFriendScreen(MyContact contact, String msg) {
        try {
            Intent findMyFriendIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                    FindMyFriend.class);

            // msg needs at least two comma-separated fields. Otherwise the exception is caught,
            // only a stack trace is printed, and no screen opens.
            String[] parts = msg.split(",");

            // Fields are joined with "#:" as user name, display name, part 0, part 1.
            String loc = contact.userName + "#:" + contact.displayName + "#:" + parts[0] + "#:" + parts[1];

            findMyFriendIntent.putExtra("friendloc", loc);
            // Caller 2 marks a friend-location launch; launchCheckRouteScreen uses 1 for routes.
            findMyFriendIntent.putExtra("caller", 2);
            startActivity(findMyFriendIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void launchCheckRouteScreen(String routeInfo) {
        try {
            Intent findMyRouteIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                    FindMyFriend.class);

            findMyRouteIntent.putExtra("caller", 1);
            findMyRouteIntent.putExtra("rtshw", routeInfo);
            startActivity(findMyRouteIntent);
        }
        catch (Exception ex) {

        }
    }

    private void makeIpCall() {
        try {
            boolean isAllowedToDoIPCalls = true;
            // Runtime permissions exist only from API 23. When RECORD_AUDIO is missing, the call
            // is not made here; it resumes in onRequestPermissionsResult under code 1239.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
                if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, requiredPermissions) == false) {
                    // IP call permission request code
                    Utils.askForPermissions(SecondScreen.this, requiredPermissions, 1239,
                            getResources().getString(R.string.lbl_call_permissions));
                    isAllowedToDoIPCalls = false;
                }
            }
            if(isAllowedToDoIPCalls) {
                MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                if (currContact != null) {
                    MessagesHelper.getMessageInstance().MakeIpCall(currContact.userName, true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 1237: // location sharing
                    // Location sharing needs both results granted, and it starts only when findMe
                    // is false.
                    if(grantResults.length > 1) {
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                            if(currContact != null) {
                                if(GoogleMapUtils.findMe == false) {
                                    Utils.startSendingLoc(currContact.userName);
                                    secondScreenToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                                }
                            }
                        }
                    }
                    break;
                case 1239: // IP call
                    // An empty result array throws here, and the outer catch absorbs it, so no
                    // call is made.
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        MessagesHelper messagesHelper = MessagesHelper.getMessageInstance();
                        messagesHelper.instantiateSIP();
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences
                                (XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Records when the call permission was granted.
                        editor.putLong("ipchk", System.currentTimeMillis());
                        editor.apply();
                        try {
                            // Blocks the calling thread for 500 ms between instantiateSIP and
                            // placing the call.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                        if(currContact != null) {
                            messagesHelper.MakeIpCall(currContact.userName, true);
                        }
                    }
                    break;
                case 5494: // speech
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        hasSpeechPermissions = true;
                    }
                    break;
                case 5948: // camera
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                    }
                    else {
                        ShowToast("Enable permission to use camera and then take picture");
                    }
                    break;
                case 1251: // conference call
                    // isInitiated ends true only if there is at least one result and every one is
                    // granted.
                    if(grantResults.length > 0) {
                        ConfCallUtils.isInitiated = true;
                    }

                    for(int grantResult : grantResults) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            ConfCallUtils.isInitiated = false;
                            break;
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        catch (Exception ex) {

        }
    }

// ******** CALLBACKS **********************************************************************/

    @Override
    public void ProfilePicChanged(byte[] blobBytes, int largeOrSmall, String userName)
    {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                            && MessagesHelper.getMessageInstance().getCurrentContactProfile()
                            .getProfilePic() != null) {
                        secondScreenToolBar.setIcon(MessagesHelper.getMessageInstance().
                                getCurrentContactProfile().profile_pic, ImageView.ScaleType.CENTER_CROP);
                    }
                    else {
                        secondScreenToolBar.setIcon(R.drawable.nuway_logo_ab, ImageView.ScaleType.CENTER_INSIDE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
