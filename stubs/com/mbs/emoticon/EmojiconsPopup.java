/* Stand-in for the emoji keyboard library (not served by any registry): a popup with a grid of emoji shown over
 * the soft keyboard's place at the bottom of the screen. It follows the keyboard by watching the root view's
 * layout (the keyboard takes height from the visible part of the window). */
package com.mbs.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.mbs.emoticon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private final View rootView;
    private final float density;
    private int navBarHeight;
    private int keyBoardHeight;
    private boolean keyBoardOpen;
    private boolean pendingOpen;
    private boolean watching;
    private EmojiconGridView.OnEmojiconClickedListener clickedListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private OnSoftKeyboardOpenCloseListener keyboardListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        density = context.getResources().getDisplayMetrics().density;
        setContentView(new EmojiconGridView(context, this));
        setBackgroundDrawable(new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE)));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * density));   // until the keyboard's height is known
    }

    /**
     * Sizes the popup to the soft keyboard from now on: the keyboard's height is what the visible part of
     * the window lost at the bottom, less navBarHeight (the system navigation bar, which is not keyboard).
     */
    public void setSizeForSoftKeyboard(int navBarHeight) {
        this.navBarHeight = Math.max(0, navBarHeight);
        if (watching) {
            return;
        }
        watching = true;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        int height = screenHeight - visible.bottom - navBarHeight;
        if (height > 100 * density) {
            if (height != keyBoardHeight) {
                keyBoardHeight = height;
                setHeight(height);
                if (isShowing()) {
                    update(ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
            }
            if (!keyBoardOpen) {
                keyBoardOpen = true;
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardOpen(keyBoardHeight);
                }
            }
            if (pendingOpen) {
                pendingOpen = false;
                showAtBottom();
            }
        } else if (keyBoardOpen) {
            keyBoardOpen = false;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardClose();
            }
        }
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    /** Shows the popup at the bottom of the root view's window, over the keyboard's place. */
    public void showAtBottom() {
        pendingOpen = false;
        if (!isShowing()) {
            showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /** Shows the popup now if the keyboard is open, else as soon as it opens. */
    public void showAtBottomPending() {
        if (keyBoardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    @Override
    public void dismiss() {
        pendingOpen = false;
        super.dismiss();
    }

    void emojiconClicked(Emojicon emojicon) {
        if (clickedListener != null) {
            clickedListener.onEmojiconClicked(emojicon);
        }
    }

    void backspaceClicked(View cell) {
        if (backspaceListener != null) {
            backspaceListener.onEmojiconBackspaceClicked(cell);
        }
    }
}
