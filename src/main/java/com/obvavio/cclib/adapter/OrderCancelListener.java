/*
 * Cancels an ordered prescription on click. It passes the adapter's activity, the prescription and
 * the row's message id, all fixed at construction, to InterfaceHelper.cancelOrder, and it does not
 * use the clicked view or its tags.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.heathcare.InterfaceHelper;
import com.obvavio.cclib.heathcare.Prescription;

/**
 * Handle click on the 'Cancel order' button on a prescription that was ordered
 */
class OrderCancelListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    ConvRowItem item;
    Prescription prescription;

    // Constructor
    OrderCancelListener(CustomConvAdapter adptr, Prescription prescp, ConvRowItem item) {
        adapter = adptr;
        prescription = prescp;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        InterfaceHelper.getInstance().cancelOrder(adapter.mActivity, prescription, item.messageid);
    }
}
