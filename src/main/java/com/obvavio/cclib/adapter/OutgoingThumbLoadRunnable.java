package com.obvavio.cclib.adapter;

import android.widget.ImageView;

import com.obvavio.cclib.MessagesHelper;

/**
 * Runnable to load a bitmap thumbnail for an outgoing message that consists of an image.
 */
class OutgoingThumbLoadRunnable implements Runnable {
    CustomConvAdapter adapter;
    ImageView thumbnailView;
    Long messageId;

    // Constructor
    OutgoingThumbLoadRunnable(CustomConvAdapter adptr, ImageView view, Long msgId) {
        adapter = adptr;
        thumbnailView = view;
        messageId = msgId;
    }

    /**
     * Touches the view, so it must run on the UI thread. A null lookup clears the thumbnail.
     */
    @Override
    public void run() {

        // Get the bitmap drawable to display for the supplied message id
        thumbnailView.setImageDrawable(MessagesHelper.getMessageInstance().getBitmap(messageId));
    }
}
