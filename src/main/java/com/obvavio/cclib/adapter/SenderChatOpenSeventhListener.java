/*
 * Takes the user to a chat with whoever posted the message in the row given by the view's tag.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Handle user click on the 'Name' of the sender
 */
class SenderChatOpenSeventhListener implements View.OnClickListener {

    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenSeventhListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        ReplyToMsgAttributes replyToMsgAttributes;

        try {
            // The tag is read through toString, so either a String or an Integer position works.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // msgPostedBy fills both sendReplyTo and userWhoSentMsg before
            // Utils.openConversationScreen is called. A null poster skips the call, and errors end
            // silently.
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
