/*
 * Opens an outgoing image in ShowImage, or selects the row when the adapter is in multi-select
 * mode.
 */
package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowImage;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Listener to open an outgoing image in a new activity.
 */
class OutgoingImgOpenAltListener implements View.OnClickListener {

    CustomConvAdapter adapter;

    // Constructor
    OutgoingImgOpenAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click
    @Override
    public void onClick(View view) {
        int i;
        Intent intent;

        // The position tag is read through toString, so either a String or an Integer tag works.
        i = Integer.valueOf(view.getTag().toString());

        if (adapter.multiSelectionMode) {
            adapter.mEventsListener.onClick(i);
        } else {
            try {
                // Unlike OutgoingImgOpenListener, this does not read the row's imgExists flag. A
                // row with a message opens whatever path its first ':::' field holds, and any
                // error is swallowed.
                if (adapter.convRowItems.get(i).message != null) {
                    intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowImage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("username", adapter.convRowItems.get(i).user_name);
                    intent.putExtra("currimgpath", (adapter.convRowItems.get(i).message.split(":::"))[0]);
                    XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                }
            } catch (Exception excp) {
                ;
            }
        }
    }
}
