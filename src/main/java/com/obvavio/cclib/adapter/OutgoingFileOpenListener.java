/*
 * Opens an outgoing file attachment, or selects its row in multi-select mode.
 */
package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowVideo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Handle user click on a file attachment of an outgoing message
 */
class OutgoingFileOpenListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    /**
     * position is fixed at construction and used only for selection; opening uses the row index
     * tagged on the view.
     */
    int position, itemViewType;

    // Constructor
    OutgoingFileOpenListener(CustomConvAdapter adptr, int pos, int type) {
        adapter = adptr;
        position = pos;
        itemViewType = type;
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        Integer i;
        ConvRowItem item;
        String[] fileDetails;

        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing_file);
        if (adapter.multiSelectionMode) {
            adapter.mEventsListener.onClick(position);
        } else {
            // Open the file for viewing if possible
            item = adapter.convRowItems.get(i);
            // The first ':::' field is the local path handed to the viewer.
            fileDetails = item.message.split(":::");

            // View type 13 plays the file in ShowVideo, and any other type goes to Utils.openFile
            // with the same path. The file's presence is not checked first.
            if (itemViewType == 13) {
                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowVideo.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("username", item.user_name);
                intent.putExtra("currimgpath", fileDetails[0]);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
            } else {
                Utils.openFile(item.message.split(":::")[0]);
            }
        }
    }
}
