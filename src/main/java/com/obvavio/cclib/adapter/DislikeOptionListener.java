package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Handle click events on the 'Dislike' control
 */
class DislikeOptionListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    DislikeOptionListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        // All handling is left to the adapter, which gets the clicked view itself.
        adapter.onClickDislikeOption(view);
    }
}
