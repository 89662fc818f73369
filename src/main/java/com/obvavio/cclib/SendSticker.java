/*
 * Shows a dialog-styled screen where the user types sticker text for the contact named by the
 * "username" extra. onCreate builds the recipient from the user's own profile or from the local
 * contact list, and wires the Send button only when a user name is present. Sending stores the
 * message in the database, creates or updates the chat-list row, notifies the conversation UI,
 * queues a pending message and starts sending pending messages. The screen closes after any
 * non-blank send attempt, whether or not the database insert succeeded.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SendSticker extends AppCompatActivity
{
    /**
     * Set in onCreate; it stays null when the intent has no extras.
     */
    private Recipient recipient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        String bgImgName = "smokywhite";
        Utils.setThemeMm(this, bgImgName, "Dialog");

        setContentView(R.layout.activity_send_sticker);

        try
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                recipient = new Recipient();
                String recUserName = extras.getString("username");
                // A missing "username" extra throws here; the empty catch swallows it and the Send
                // button stays unwired.
                if (recUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
                {
                    recipient.userName = recUserName;
                    recipient.displayName = MessagesHelper.getMessageInstance().getMyProfile().getDisplayName();
                    recipient.jid = MessagesHelper.getMessageInstance().getMyProfile().full_ID;
                    // Messages to the user's own account use contactType 1.
                    recipient.contactType = 1;
                }
                else
                {
                    recipient.userName = recUserName;
                    MyContact aContact = MessagesHelper.getMessageInstance().getContact(recUserName);
                    // For an unknown contact only userName is set, so displayName and jid stay
                    // null and contactType stays 0.
                    if (aContact != null)
                    {
                        recipient.displayName = aContact.displayName;
                        recipient.jid = aContact.jFullID;
                        recipient.contactType = aContact.contactType;
                    }
                }

                if (recipient.userName != null)
                {
                    // Handle UI needs in order to send sticker
                    attachEvents();
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void attachEvents()
    {
        try
        {
            TextView txtContactName = (TextView)findViewById(R.id.txtContactName);
            if (txtContactName != null)
            {
                // The contact-name view is optional in the layout, so its absence is tolerated.
                txtContactName.setText(recipient.displayName);
            }

            Button btnSend = (Button)findViewById(R.id.btnSend);
            btnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendSticker();
                }
            });

        }
        catch (Exception ex)
        {
        }
    }

    private void sendSticker()
    {
        String snd_msg = null;

        EditText txtSticker = (EditText)findViewById(R.id.txtSticker);
        if (txtSticker != null)
        {
            snd_msg = txtSticker.getText().toString();
        }

        // If message text is null OR empty OR just blanks, return without sending message
        if ((snd_msg == null) || (snd_msg.trim().length() == 0))
        {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Missing : Sticker text");
            return;
        }

        // Send sticker now
        setStickerDetails(snd_msg);

        // Close this dialog-box
        finish();
    }

    //
    // Private method to send sticker
    //
    private boolean setStickerDetails(String stcName)
    {
        boolean isStickerDetailSet = false;

        final String contactUsername = recipient.userName;

        // Pending message info
        final int toContactType = recipient.contactType;

        // Create new message object
        MyMessage aMsg = new MyMessage(-1L, contactUsername, recipient.jid, 1, stcName, null, MyMessage.MSG_TYPE_STICKER, contactUsername, null, null, null, -1L, -1L, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX, false, false);

        // Add this message to DB
        long msgId = DbHelper.getDbHelperInstance().insertDataInUserMessages(aMsg);
        // The insert returns the new row id. Only a positive id leads on to the chat-row update
        // and sending; otherwise the method returns false.
        if (msgId > 0)
        {
            // Set ID & 'msgID from origin' matching DB record
            aMsg.setMessageID(msgId);
            // For messages created on this device, the origin id is the same as the local database
            // id.
            aMsg.setMsgIdFromOrigin(msgId);

            // Update chat-list (recent) message
            RowItem chatRow = MessagesHelper.getMessageInstance().getChatRow(contactUsername);
            // A missing chat row is created. An existing row takes the new message's id,
            // direction, preview text, date and ping status, and is shown un-bolded.
            if (chatRow == null)
            {
                MessagesHelper.getMessageInstance().addChatRow(contactUsername, aMsg.getMessageID(), aMsg.getMsgType(), aMsg.getMessageBody(), aMsg.getMessageDateTime(), aMsg.getMsgDirection(), aMsg.getPingStatus());
            }
            else
            {
                MessagesHelper messagesHelperInstance = MessagesHelper.getMessageInstance();
                // The preview text is built from the message's type, body and direction.
                String lastMsg = messagesHelperInstance.getLastMsgText(aMsg.getMsgType(), aMsg.getMessageBody(), aMsg.msgdirection);

                chatRow.setMessageID(aMsg.getMessageID());
                chatRow.setMsgDirection(aMsg.getMsgDirection());
                chatRow.setLastMsg(lastMsg);
                chatRow.setLastMsgDate(aMsg.getMessageDateTime());
                chatRow.setPingStatus(aMsg.getPingStatus());
                chatRow.setBoldDisplay(false);
            }

            // Invoke Text message incoming event in order to update conversation's UI with recently typed (sent) message
            EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(aMsg, contactUsername);

            // Create pending message from this message
            PendingMessage aPendingMsg = new PendingMessage();
            aPendingMsg.setMessage(aMsg);
            aPendingMsg.setContactType(toContactType);
            aPendingMsg.setPingStatus(aMsg.getPingStatus());
            // The new pending entry starts with a skip counter of 0.
            aPendingMsg.setSkipCounter(0);

            // Add this message to pending list
            MessagesHelper.getMessageInstance().addPendingMsg(aPendingMsg);

            // Send pending messages
            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 25);

            isStickerDetailSet = true;
        }

        // Report
        return isStickerDetailSet;
    }

    /**
     * Holds the fields needed to address the sticker message; contactType is 0 when no contact
     * record was found.
     */
    private class Recipient
    {
        public String userName;
        public String displayName;
        public String jid;
        public int contactType;
    }
}
