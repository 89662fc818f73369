package com.obvavio.cclib.adapter;

import android.widget.ImageView;

import com.obvavio.cclib.MessagesHelper;

/**
 * Runnable which loads the bitmap thumbnail image of a message that contains an image attachment into the view.
 */
class ThumbnailLoadRunnable implements Runnable {
    CustomConvAdapter adapter;
    ImageView thumbnailView;
    Long messageId;

    // Constructor
    ThumbnailLoadRunnable(CustomConvAdapter adptr, ImageView view, Long msgId) {
        adapter = adptr;
        thumbnailView = view;
        messageId = msgId;
    }

    /**
     * This touches the view, so it must run on the UI thread. A null drawable from the lookup
     * clears the thumbnail.
     */
    @Override
    public void run() {

        // Get the bitmap drawable to display for the supplied message id
        thumbnailView.setImageDrawable(MessagesHelper.getMessageInstance().getBitmap(messageId));
    }
}
