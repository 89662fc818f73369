package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener used by group chat messages to open the chat corresponding to the sender of the message
 */
class SenderChatOpenListener implements View.OnClickListener {
    /**
     * Every sender-name listener below follows the same steps: the view's plain tag gives the row,
     * and that row's poster opens.
     */
    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle the click event
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        ReplyToMsgAttributes replyToMsgAttributes;

        // A non-numeric tag or an out-of-range position is swallowed, and the click does nothing.
        try {
            // The plain tag holds the row position; going through toString accepts either an
            // Integer or numeric text.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // A row with no poster opens nothing. The poster is both the reply target and the
            // sender.
            if (rowItem.msgPostedBy != null) {
                replyToMsgAttributes = new ReplyToMsgAttributes();
                replyToMsgAttributes.sendReplyTo = rowItem.msgPostedBy;
                replyToMsgAttributes.userWhoSentMsg = rowItem.msgPostedBy;
                Utils.openConversationScreen(replyToMsgAttributes);
            }

        } catch (Exception excp) {
        }
    }
}
