package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on the links that form part of the message. On handling the click
 * event, the web view will be opened to display the page.
 */
class LinkOpenListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer; numeric text would fail the cast.
        i = (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);

        // Extract urls in the message
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL is opened. A message with no URL does nothing.
        if (lstUrls.size() > 0) {

            // Open the web view to show the first link (if more than one link is present in the message)
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // The adapter's context starts the activity, so no NEW_TASK flag is added.
            adapter.context.startActivity(intent);
        }
    }
}
