package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ShowWebView;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.List;

/**
 * Listener to handle click events on hyperlinks present in an outgoing message. If any hyperlinks are present in the
 * outgoing message, on the user clicking on the hyperlink a web view will be opened.
 */
class LinkOpenOutgoingAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LinkOpenOutgoingAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click event
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        Intent intent;
        List<String> lstUrls;

        // The plain tag must be an Integer here.
        i = (Integer) view.getTag();
        rowItem = adapter.convRowItems.get(i);
        lstUrls = Utils.extractUrls(rowItem.message);
        // Only the first URL found is opened. A message without URLs does nothing.
        if (lstUrls.size() > 0) {
            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowWebView.class);
            intent.putExtra("url", lstUrls.get(0));
            // Started from the adapter's context, so no NEW_TASK flag is set.
            adapter.context.startActivity(intent);
        }
    }
}
