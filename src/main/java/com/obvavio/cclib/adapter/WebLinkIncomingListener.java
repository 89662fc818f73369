package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on hyperlinks present in incoming messages. On the user clicking on the link, a web
 * view will be opened to show the page.
 */
class WebLinkIncomingListener implements View.OnClickListener {

    CustomConvAdapter adapter;

    // Constructor
    WebLinkIncomingListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle the click event
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer here; a String tag fails the cast.
        i= (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);

        // Extract the urls present in the message
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL in the message is opened. A message with no URL does nothing.
        if (lstUrls.size() > 0) {

            // Take user to the web view if there are any hyperlinks in the message
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // Started from the adapter's context, which other listeners cast to Activity, so no
            // NEW_TASK flag is added.
            adapter.context.startActivity(intent);
        }
    }

}
