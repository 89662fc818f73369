package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on links that are part of the messages. If links are found, the
 * web view will be opened to display the first one
 */
class LinkOpenOutgoingFileListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenOutgoingFileListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer; other tag types fail the cast.
        i = (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL is opened. No URL means no action.
        if (lstUrls.size() > 0) {
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // Started from the adapter's context, so no NEW_TASK flag is set.
            adapter.context.startActivity(intent);
        }
    }
}
