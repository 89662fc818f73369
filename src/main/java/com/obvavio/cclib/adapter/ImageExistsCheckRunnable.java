/*
 * Checks whether the file named by the first ':::' field of a row's message exists and stores the
 * answer in the row's imgExists flag, which OutgoingImgOpenListener reads. It then marks the view:
 * cleared if the file is present, red if it is missing.
 */
package com.obvavio.cclib.adapter;

import android.widget.ImageView;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;

/**
 * Runnable that checks existence of an image
 */

class ImageExistsCheckRunnable implements Runnable {
    CustomConvAdapter adapter;
    int rowPos;
    ImageView imageView;

    // Constructor
    ImageExistsCheckRunnable(CustomConvAdapter adptr, int pos, ImageView view) {
        adapter = adptr;
        rowPos = pos;
        imageView = view;
    }

    @Override
    public void run() {
        String filePath;

        filePath = (adapter.convRowItems.get(rowPos).message.split(":::"))[0];
        adapter.convRowItems.get(rowPos).imgExists = Utils.fileExists(filePath);
        if (adapter.convRowItems.get(rowPos).imgExists) {
            imageView.setImageDrawable(null);
        }else {
            imageView.setImageResource(R.color.red);
        }
    }
}
