/*
 * Shows a title-less sticky note whose text and position come from intent extras. The note text is
 * read under STICKY_NOTE_TAG, and the ALIGN extra picks top-right or centred placement through
 * RelativeLayout rules. Without extras, the layout is shown unchanged.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class ShowStickyNote extends FragmentActivity {
    public static final String STICKY_NOTE_TAG = "snote";
    public static final String ALIGN = "align";
    public static final String ALIGN_TOPRIGHT = "tr";
    public static final String ALIGN_CENTRE = "cent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sticky_note);
        Bundle extras = getIntent().getExtras();
        // When extras exist, the ALIGN extra is read without a null check, so a caller that passes
        // any extras must also pass ALIGN.
        if (extras != null) {
            View lytPostItNote = findViewById(R.id.lytPostItNote);
            lytPostItNote.setVisibility(View.VISIBLE);
            TextView lblPostItNote = (TextView)findViewById(R.id.lblPostItNote);
            String stickyNote = extras.getString(ShowStickyNote.STICKY_NOTE_TAG);
            if (stickyNote != null) {
                lblPostItNote.setText(stickyNote);
            } else {
                lblPostItNote.setVisibility(View.GONE);
            }
            String align = extras.getString(ShowStickyNote.ALIGN);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lblPostItNote.getLayoutParams();
            // Matching is case-insensitive. A value other than "tr" or "cent" keeps the rules the
            // layout already has.
            if (align.equalsIgnoreCase(ShowStickyNote.ALIGN_TOPRIGHT)) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Passing 0 to addRule removes that rule, so the label cannot be both centred and
                // pinned to the right.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            } else if (align.equalsIgnoreCase(ShowStickyNote.ALIGN_CENTRE)) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            lblPostItNote.setLayoutParams(params);
        }
    } // End onCreate
}
