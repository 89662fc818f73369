package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener to handle user clicks on the name of the sender of an incoming message. On clicking the 'name', the user
 * is taken to a new conversation window related to the user.
 */
class SenderChatOpenAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click event on the name
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        ReplyToMsgAttributes replyToMsgAttributes;

        // A bad tag or an out-of-range position ends the click silently.
        try {
            // The plain tag holds the row position, as an Integer or as numeric text.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // Rows without a poster open nothing. Otherwise the poster becomes both the reply
            // target and the sender.
            if (rowItem.msgPostedBy != null) {
                replyToMsgAttributes = new ReplyToMsgAttributes();
                replyToMsgAttributes.sendReplyTo = rowItem.msgPostedBy;
                replyToMsgAttributes.userWhoSentMsg = rowItem.msgPostedBy;
                Utils.openConversationScreen(replyToMsgAttributes);
            }

        } catch (Exception excp) {
            ;
        }
    }
}
