/* Stand-in for the emoji keyboard library (not served by any registry): a plain TextView; the system emoji
 * font draws emoji in text, so nothing more is needed. */
package com.mbs.emoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
