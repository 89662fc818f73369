/* Stand-in for the emoji keyboard library (not served by any registry): the popup's grid, built in code, of a
 * fixed list of emoji followed by a backspace cell. */
package com.mbs.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.mbs.emoticon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    // Code points of the emoji offered, in grid order.
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F923, 0x1F603, 0x1F604, 0x1F605, 0x1F606,
            0x1F609, 0x1F60A, 0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F642,
            0x1F917, 0x1F914, 0x1F610, 0x1F611, 0x1F636, 0x1F644, 0x1F60F, 0x1F623,
            0x1F625, 0x1F62E, 0x1F62F, 0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B,
            0x1F61C, 0x1F61D, 0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F643, 0x1F632,
            0x1F641, 0x1F616, 0x1F61E, 0x1F61F, 0x1F624, 0x1F622, 0x1F62D, 0x1F626,
            0x1F628, 0x1F629, 0x1F62C, 0x1F630, 0x1F631, 0x1F633, 0x1F635, 0x1F621,
            0x1F620, 0x1F607, 0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA,
            0x1F44B, 0x270C, 0x2764, 0x1F494, 0x1F525, 0x2B50, 0x1F389, 0x1F381,
            0x1F382, 0x1F339, 0x2615, 0x1F37A, 0x1F3B5, 0x1F4A9, 0x1F648, 0x1F4AF
    };
    private static final String BACKSPACE = "\u232B";

    private final EmojiconsPopup popup;

    EmojiconGridView(Context context, EmojiconsPopup popup) {
        super(context);
        this.popup = popup;
        float density = context.getResources().getDisplayMetrics().density;
        setNumColumns(GridView.AUTO_FIT);
        setColumnWidth((int) (48 * density));
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        setAdapter(new Cells());
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == EMOJI.length) {
                    EmojiconGridView.this.popup.backspaceClicked(view);
                } else {
                    EmojiconGridView.this.popup.emojiconClicked(
                            new Emojicon(new String(Character.toChars(EMOJI[position]))));
                }
            }
        });
    }

    private class Cells extends BaseAdapter {
        @Override
        public int getCount() {
            return EMOJI.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == EMOJI.length ? BACKSPACE : new String(Character.toChars(EMOJI[position]));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                float density = parent.getResources().getDisplayMetrics().density;
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight((int) (48 * density));
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            }
            cell.setText((String) getItem(position));
            return cell;
        }
    }
}
