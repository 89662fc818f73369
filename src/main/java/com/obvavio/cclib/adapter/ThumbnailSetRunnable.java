package com.obvavio.cclib.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Runnable to set an image as a thumbnail in a message
 */
class ThumbnailSetRunnable implements Runnable {
    CustomConvAdapter adapter;
    Drawable thumbnail;
    ImageView thumbnailView;

    // Constructor
    ThumbnailSetRunnable(CustomConvAdapter adptr, ImageView view, Drawable image) {
        adapter = adptr;
        thumbnailView = view;
        thumbnail = image;
    }

    /**
     * Applies a drawable prepared elsewhere. Because it touches the view, it must run on the UI
     * thread.
     */
    @Override
    public void run() {
        thumbnailView.setImageDrawable(thumbnail);
    }
}
