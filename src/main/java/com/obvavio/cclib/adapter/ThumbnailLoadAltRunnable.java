package com.obvavio.cclib.adapter;

import android.widget.ImageView;

import com.obvavio.cclib.MessagesHelper;

/**
 * Runnable to load a bitmap thumbnail into the view.
 */
class ThumbnailLoadAltRunnable implements Runnable {

    CustomConvAdapter adapter;
    ImageView thumbnailView;
    Long messageId;

    // Constructor
    ThumbnailLoadAltRunnable(CustomConvAdapter adptr, ImageView view, Long currMessageId) {
        adapter = adptr;
        thumbnailView = view;
        messageId = currMessageId;
    }

    /**
     * Sets the view, so it must run on the UI thread. A null lookup result clears the thumbnail.
     */
    @Override
    public void run() {

        // Get the bitmap to show for the message id supplied
        thumbnailView.setImageDrawable(MessagesHelper.getMessageInstance().getBitmap(messageId));
    }
}
