/*
 * Passes a click on an offers row to the adapter's events listener, using the row position stored
 * on the view under the listitem_med_offers layout key.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle click event on the 'Offers' control
 */

class MedOffersClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    MedOffersClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        i = (Integer) view.getTag(R.layout.listitem_med_offers);
        adapter.mEventsListener.onClick(i);
    }
}
