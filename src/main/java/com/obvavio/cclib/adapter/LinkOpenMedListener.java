package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click on hyperlinks that form part of a message. On handling the click, the web view will be
 * opened to display the page.
 */
class LinkOpenMedListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenMedListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer here.
        i = (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);

        // Extract urls from the message
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL in the message is opened. With none, nothing happens.
        if (lstUrls.size() > 0) {

            // Send user to the web view
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // The adapter's context starts the activity, so no NEW_TASK flag is set.
            adapter.context.startActivity(intent);
        }
    }
}
