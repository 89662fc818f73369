package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on hyperlinks present in the message. On clicking a link, the web view is
 * opened to display the page.
 */
class LinkOpenOutgoingListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenOutgoingListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click event on a link
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer; numeric text would fail this cast.
        i = (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);

        // Extract urls from the message
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL is opened. With no URL the click does nothing.
        if (lstUrls.size() > 0) {

            // Open the web view to show the page
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // The adapter's context starts the activity, so no NEW_TASK flag is set.
            adapter.context.startActivity(intent);
        }
    }
}
