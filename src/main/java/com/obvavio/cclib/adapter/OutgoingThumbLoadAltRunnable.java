package com.obvavio.cclib.adapter;

import android.widget.ImageView;

import com.obvavio.cclib.MessagesHelper;

/**
 * Runnable handler to load a bitmap thumbnail to show corresponding to an outgoing message.
 */
class OutgoingThumbLoadAltRunnable implements Runnable {

    CustomConvAdapter adapter;
    ImageView thumbnailView;
    Long messageId;

    // Constructor
    OutgoingThumbLoadAltRunnable(CustomConvAdapter adptr, ImageView view, Long msgId) {
        adapter = adptr;
        thumbnailView = view;
        messageId = msgId;
    }

    /**
     * Touches the view, so it must run on the UI thread. A null lookup clears the thumbnail.
     */
    @Override
    public void run() {

        // Get the bitmap to show for the message id supplied
        thumbnailView.setImageDrawable(MessagesHelper.getMessageInstance().getBitmap(messageId));
    }
}
