package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Handler for a no-op. A click event on this view will not have any effect.
 */
class NoOpListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    NoOpListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    /**
     * Empty on purpose: with this listener set, clicks on the view have no effect.
     */
    @Override
    public void onClick(View view) {
        // No operation
    }
}
