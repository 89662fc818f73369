package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowStickyNoteTest {

    @Test
    public void showsTheNoteCentredFromItsLinkedLayout() {
        Intent intent = new Intent()
                .putExtra(ShowStickyNote.STICKY_NOTE_TAG, "Buy milk")
                .putExtra(ShowStickyNote.ALIGN, ShowStickyNote.ALIGN_CENTRE);
        ShowStickyNote screen = Robolectric.buildActivity(ShowStickyNote.class, intent).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytPostItNote).getVisibility());
        TextView note = screen.findViewById(R.id.lblPostItNote);
        assertEquals("Buy milk", note.getText().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) note.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }
}
