package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

/** J23 insert emoji in a chat (emoji keyboard stand-in). */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    @Test
    public void emojiButtonShowsThePopupOverTheKeyboardAndAChosenEmojiIsTyped() {
        DevicesTestSupport.setUpMe();
        SecondScreen chat = DevicesTestSupport.openChat(DevicesTestSupport.addContact(AppTestState.newUserName(), "Friend"));
        DevicesTestSupport.idle();
        EditText text = chat.findViewById(R.id.chatText);
        text.setText("hi ");
        text.setSelection(3);   // the cursor after typed text

        chat.findViewById(R.id.emoticon_btn).performClick();
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // The soft keyboard opens: it takes 200 px off the bottom of the window's visible frame.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(270);
        chat.findViewById(R.id.root_view_second_screen).getViewTreeObserver().dispatchOnGlobalLayout();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        ((GridView) popup.getContentView()).performItemClick(null, 0, 0);   // the app appends the chosen emoji
        assertEquals("hi \uD83D\uDE00", text.getText().toString());

        chat.findViewById(R.id.emoticon_btn).performClick();   // back to the text keyboard
        assertFalse(popup.isShowing());
    }
}
