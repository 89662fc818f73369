package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.ShowImage;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Handle user click on an image attachment that forms part of an outgoing message. If the image exists in the
 * phone, the image is shown on a new activity.
 */
class OutgoingImgOpenListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingImgOpenListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        Intent intent;

        // Parsed outside the try, so the tag must hold a number or numeric text.
        i = Integer.valueOf(view.getTag().toString());

        // In multi-selection mode a click only selects the row.
        if (adapter.multiSelectionMode) {
            adapter.mEventsListener.onClick(i);
        } else {
            try {
                // View the image
                if (adapter.convRowItems.get(i).message != null) {
                    // imgExists is a flag cached on the row, which ImageExistsCheckRunnable fills
                    // in. No file check is made here.
                    if (adapter.convRowItems.get(i).imgExists) {
                        intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowImage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("username", adapter.convRowItems.get(i).user_name);
                        // The first ':::' part of the message is the local image path.
                        intent.putExtra("currimgpath", (adapter.convRowItems.get(i).message.split(":::"))[0]);
                        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                    } else {
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Image does not exist in phone");
                    }
                }
            } catch (Exception excp) {
                ;
            }
        }
    }
}
