/*
 * Turns touches on a RecyclerView into per-item click and long-click callbacks. The constructor
 * posts the setup to the main looper, so the listener and gesture detector exist only after that
 * runnable runs. A single tap is detected in onInterceptTouchEvent and a long press in the
 * detector's onLongPress, and each reports the child view under the touch along with its adapter
 * position.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Receives the touched item view and its adapter position, which can be
     * RecyclerView.NO_POSITION for a view that is being removed.
     */
    public interface OnItemClickListener {

        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    private GestureDetector mGestureDetector;
    private OnItemClickListener mListener;

    public RecyclerItemClickListener(final Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    mListener = listener;
                    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Returning true on tap-up makes onTouchEvent report the tap, and that
                            // is what triggers onItemClick.
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && mListener != null) {
                                mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
                }
                catch(Exception ee){}
            }});
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // mListener is null until the posted setup runs, so touches before that are ignored.
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        // Always returns false, so the RecyclerView and its children still get every touch for
        // scrolling and for their own clicks.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
}
