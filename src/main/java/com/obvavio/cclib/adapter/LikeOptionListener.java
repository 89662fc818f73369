package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Handle click events on the 'Like' control
 */
class LikeOptionListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    LikeOptionListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        // All handling is left to the adapter, which gets the clicked view itself.
        adapter.onClickLikeOption(view);
    }
}
