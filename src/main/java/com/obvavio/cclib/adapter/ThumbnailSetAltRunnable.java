package com.obvavio.cclib.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Set a bitmap thumbnail to display in the supplied view
 */
class ThumbnailSetAltRunnable implements Runnable {

    CustomConvAdapter adapter;
    Drawable thumbnail;
    ImageView thumbnailView;


    // Constructor
    ThumbnailSetAltRunnable(CustomConvAdapter adptr, ImageView view, Drawable image) {
        adapter = adptr;
        thumbnailView = view;
        thumbnail = image;
    }


    /**
     * Touches the view, so it must run on the UI thread.
     */
    @Override
    public void run() {
        thumbnailView.setImageDrawable(thumbnail);
    }
}
