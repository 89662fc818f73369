/* Stand-in for the emoji keyboard library (not served by any registry): an EditText that draws the emoji in
 * its text (system emoji font) at the size given by setEmojiconSize. */
package com.mbs.emoticon;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    private int emojiconSize;   // px; 0 = emoji keep the text size

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the size of emoji in the text, in pixels, and applies it to the text already there. */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        Editable text = getText();
        if (text != null) {
            sizeEmoji(text, 0, text.length());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the TextView constructor, before emojiconSize is set.
        if (emojiconSize > 0 && text instanceof Editable) {
            sizeEmoji((Editable) text, start, start + lengthAfter);
        }
    }

    // Puts one size span over each run of emoji characters (with their joiners and selectors, so that a
    // combined emoji is never split by a span edge).
    private void sizeEmoji(Editable text, int from, int to) {
        if (emojiconSize <= 0) {
            return;
        }
        to = Math.min(to, text.length());
        int i = Math.max(0, from);
        while (i < to) {
            int cp = Character.codePointAt(text, i);
            if (!isEmojiPart(cp)) {
                i += Character.charCount(cp);
                continue;
            }
            int runStart = i;
            while (i < text.length() && isEmojiPart(Character.codePointAt(text, i))) {
                i += Character.charCount(Character.codePointAt(text, i));
            }
            for (SizeSpan old : text.getSpans(runStart, i, SizeSpan.class)) {
                text.removeSpan(old);
            }
            text.setSpan(new SizeSpan(emojiconSize), runStart, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static boolean isEmojiPart(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF
                || cp >= 0x2600 && cp <= 0x27BF
                || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3
                || cp >= 0xE0020 && cp <= 0xE007F;
    }

    // Own span class, so that size spans the user's text may carry are left alone.
    private static class SizeSpan extends AbsoluteSizeSpan {
        SizeSpan(int pixels) {
            super(pixels);
        }
    }
}
