package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener to handle user clicks on the group ping section. On clicking, the messaging screen corresponding to the
 * user who sent the ping message will be opened.
 */
class GroupPingOpenAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    ConvRowItem rowItem;

    // Constructor
    GroupPingOpenAltListener(CustomConvAdapter adptr, ConvRowItem item) {
        adapter = adptr;
        // The row item is fixed at construction, so the view's tag is not used to find the row.
        rowItem = item;
    }


    // Handle click event on the group ping text
    @Override
    public void onClick(View view) {
        ReplyToMsgAttributes replyToMsgAttributes;

        // Any failure is swallowed and the click has no effect.
        try {
            replyToMsgAttributes = new ReplyToMsgAttributes();
            // The ping sender fills both fields, so the opened screen replies to that user.
            replyToMsgAttributes.sendReplyTo = rowItem.grpPingSenderUserName;
            replyToMsgAttributes.userWhoSentMsg = rowItem.grpPingSenderUserName;
            Utils.openConversationScreen(replyToMsgAttributes);

        } catch (Exception excp) {
        }
    }
}
