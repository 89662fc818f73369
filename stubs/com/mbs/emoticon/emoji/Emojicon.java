/* Stand-in for the emoji keyboard library (not served by any registry): one emoji of the popup's grid. */
package com.mbs.emoticon.emoji;

public class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    /** The emoji as text, ready to append to an edit text. */
    public String getEmoji() {
        return emoji;
    }
}
