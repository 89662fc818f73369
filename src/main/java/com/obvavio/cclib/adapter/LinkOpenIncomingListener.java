package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on hyperlinks that appear as part of an incoming message. On clicking a link, a web
 * view will be opened to display the page corresponding to the link
 */
class LinkOpenIncomingListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenIncomingListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // Extract urls from the message
        i= (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL is opened. Without a URL the click does nothing.
        if (lstUrls.size() > 0) {

            // Open the hyperlink in the web view
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // Started from the adapter's context, so no NEW_TASK flag is set.
            adapter.context.startActivity(intent);
        }
    }
}
