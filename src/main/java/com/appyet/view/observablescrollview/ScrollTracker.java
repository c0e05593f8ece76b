/*
 * Holds the gesture state for one view: the offset at touch-down, whether a finger is down, and
 * the last reported offset. onTouch and onScroll read and update this state.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * Turns a scrolling view's touches and offsets into the callbacks' events: the direction of the
 * last gesture is reported when the finger lifts.
 */
public class ScrollTracker {

    public ObservableScrollViewCallbacks callbacks;
    private int lastScrollY;
    private int startScrollY;
    private boolean dragging;

    public void onTouch(MotionEvent ev, int scrollY) {
        // With no callbacks the touch is ignored entirely, so startScrollY and dragging keep their
        // old values.
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startScrollY = scrollY;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Compares the lift offset with the touch-down offset. Down at 100 and up at 340
                // gives UP, up at 40 gives DOWN, and an equal offset gives STOP.
                callbacks.onUpOrCancelMotionEvent(scrollY > startScrollY ? ScrollState.UP : scrollY < startScrollY ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }

    public void onScroll(int scrollY) {
        if (callbacks != null) {
            // firstScroll is true only when the previous offset was 0 and this one is not. For
            // example, 0 then 12 reports true, and 12 then 30 reports false.
            callbacks.onScrollChanged(scrollY, lastScrollY == 0 && scrollY != 0, dragging);
        }
        // Updated even without callbacks, so callbacks set later judge firstScroll against the
        // true previous offset.
        lastScrollY = scrollY;
    }
}
