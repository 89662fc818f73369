package com.obvavio.cclib;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    public static enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * Compared against raw event coordinates, so the limit is in pixels and is not scaled for
     * screen density.
     */
    private static final int MIN_DISTANCE = 300;

    private float downX, upX;
    private float downY, upY;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }


    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Each new touch clears the previous result, so getAction reports only the current
                // gesture.
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }

            case MotionEvent.ACTION_MOVE: {

                upX = event.getX();
                upY = event.getY();

                // Positive deltaX means the finger moved left, e.g. down at 500 and now at 150
                // gives 350 > 300, so RL and onSwipeLeft. Horizontal is checked first, so a drag
                // past the limit on both axes counts as horizontal.
                float deltaX =  downX - upX;
                float deltaY =  downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {

                    if (deltaX < 0) {
                        this.mSwipeDetected = Action.LR;
                        onSwipeRight();
                        return true;
                    }

                    if (deltaX > 0) {
                        this.mSwipeDetected = Action.RL;
                        onSwipeLeft();
                        return true;
                    }
                }
                else if (Math.abs(deltaY) > MIN_DISTANCE)
                {
                    // Vertical swipes return false, unlike horizontal ones, leaving the move event
                    // unconsumed.
                    if (deltaY < 0)
                    {
                        this.mSwipeDetected = Action.TB;
                        onSwipeBottom();
                        return false;
                    }

                    if (deltaY > 0)
                    {
                        this.mSwipeDetected = Action.BT;
                        onSwipeTop();
                        return false;
                    }
                }
                // Moves under the limit are still consumed. Each further move past the limit fires
                // the hook again, so one drag can call it several times.
                return true;
            }
        }
        // Up, cancel and other actions fall through here unconsumed.
        return false;
    }

    public void onSwipeTop()
    {

    }

    public void onSwipeBottom()
    {

    }

    public void onSwipeRight()
    {

    }

    public void onSwipeLeft() {

    }
}
