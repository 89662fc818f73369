/*
 * Lets the user compose a poll for the contact currently open in the messages helper and send it
 * as a poll message. The create button runs createPoll, which ignores repeat taps through the
 * isBeingCreated flag, shows the progress circle and moves the work to a background thread. That
 * thread reads the question and options fields and registers the poll response through Utils,
 * keyed by a millisecond timestamp. Only when that succeeds does it store the message, refresh the
 * chat list row, raise the incoming-message event, queue the message as pending, trigger a send of
 * pending messages and close the screen.
 */
package com.obvavio.cclib;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class PollCreateScreen extends AppCompatActivity
{
    /**
     * Set to true before the worker thread starts and reset to false on each failure path. On
     * success the screen finishes with the flag still true, so later taps are ignored.
     */
    private boolean isBeingCreated = false;//to avoid double clicking to get 2 polls to be sent out

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A ColorDrawable of 0 is fully transparent, so the dialog-themed layout is drawn without
        // an opaque window behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Utils.setThemeMm(PollCreateScreen.this, "smokywhite", "Dialog");
        setContentView(R.layout.activity_poll_create_screen);

        View send = PollCreateScreen.this.findViewById(R.id.btnCreatePoll);
        send.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PollCreateScreen.this.createPoll();
            }
        });
        PollCreateScreen.this.findViewById(R.id.imgCloseView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private void createPoll()
    {
        try
        {
            // Returns at once while an earlier tap is still being handled, so repeated taps start
            // only one worker thread at a time.
            if (isBeingCreated)
            {
                return;
            }
            isBeingCreated = true;
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle);
            progressBar.setVisibility(View.VISIBLE);

            // The fields are read, the poll is registered and the message is stored and sent on
            // this thread. Any exception inside it is caught below and shown as a toast.
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        String pollTxt = null;
                        String optionsTxt = null;
                        EditText pollText = (EditText) PollCreateScreen.this.findViewById(R.id.pollQuestion);
                        if (pollText != null)
                        {
                            pollTxt = pollText.getText().toString();
                        }
                        pollText = (EditText) PollCreateScreen.this.findViewById(R.id.pollOptions);
                        if (pollText != null)
                        {
                            optionsTxt = pollText.getText().toString();
                        }
                        // Each value is null only if its EditText is not found in the layout.
                        // Empty strings still pass this check and go on to message building.
                        if (pollTxt != null && optionsTxt != null)
                        {
                            MyContact c = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                            String msgTxt = MessagesHelper.getMessageInstance().getPollMessageText(pollTxt, optionsTxt);
                            // The same millisecond timestamp is passed as the message ID and as
                            // the key of the poll response created below, so the stored message
                            // and its response share one number.
                            long msgID = System.currentTimeMillis();


                            MyMessage msg = new MyMessage(msgID,
                                    c.userName,
                                    c.jFullID,
                                    1,
                                    msgTxt,
                                    null,
                                    MyMessage.MSG_TYPE_POLL_NEW,
                                    MessagesHelper.getMessageInstance().getMyUserName(),
                                    null,
                                    null,
                                    null,
                                    msgID,
                                    -1,
                                    null,
                                    null,
                                    null,
                                    -1,
                                    null,
                                    1,
                                    Utils.getCurrentDateTime(),
                                    false,
                                    MyMessage.MSG_TYPE_STATUS_OUTBOX,
                                    Boolean.valueOf(false),
                                    Boolean.valueOf(false));
                            // The poll response must be created first. If Utils reports failure,
                            // nothing is stored or sent and the flag is cleared so the user can
                            // retry.
                            if (Utils.createPollResponse(msgID, MessagesHelper.getMessageInstance().getPollResponseString(msgTxt, 0, 0, true)))
                            {
                                DbHelper.getDbHelperInstance().insertDataInUserMessages(msg);
                                RowItem chatRow = MessagesHelper.getMessageInstance().getChatRow(c.userName);
                                if (chatRow != null)//update last message in chat list
                                {
                                    // The preview text is derived from the message's type, body
                                    // and direction. setBoldDisplay(false) below clears the
                                    // emphasis because this message is outgoing.
                                    String lastMsgDisplay = MessagesHelper.getMessageInstance().getLastMsgText(msg.getMsgType(), msg.getMessageBody(), msg.getMsgDirection());
                                    chatRow.setMessageID(msg.getMessageID());
                                    chatRow.setMsgDirection(msg.getMsgDirection());
                                    chatRow.setLastMsg(lastMsgDisplay);
                                    chatRow.setLastMsgDate(msg.getMessageDateTime());
                                    chatRow.setPingStatus(msg.getPingStatus());
                                    chatRow.setBoldDisplay(false);
                                }
                                // Raised only after the database insert and the chat-row update,
                                // so the message already exists locally when the event fires.
                                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(msg, c.userName);
                                // The message goes through the shared outbound queue with a skip
                                // counter of zero, and then a send of all pending messages except
                                // receipts is triggered.
                                PendingMessage pm = new PendingMessage();
                                pm.setMessage(msg);
                                pm.setContactType(c.contactType);
                                pm.setPingStatus(msg.getPingStatus());
                                pm.setSkipCounter(0);
                                MessagesHelper.getMessageInstance().addPendingMsg(pm);
                                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 21);
                                // The screen closes only on success; isBeingCreated stays true
                                // until then.
                                finish();
                            }
                            else
                            {//Alert error
                                isBeingCreated = false;
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while creating Poll, please retry");
                            }
                        }
                        else
                        {
                            isBeingCreated = false;
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Missing : Poll Question or poll options");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure in the worker clears the guard so the user can tap create
                        // again.
                        isBeingCreated = false;
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while creating Poll, please retry");
                    }
                }
            };
            t.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
