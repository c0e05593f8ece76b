/*
 * Lets a RecyclerView report its scroll state through a ScrollTracker in the same way as the
 * ListView variant. Touches reach the tracker before dispatch, and scrolls reach it after
 * onScrolled, with the computed vertical offset. Until setScrollViewCallbacks is called, the
 * tracker receives events but reports nothing.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scroll direction.
 */
public class ObservableRecyclerView extends RecyclerView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // onScrolled only supplies the step dx, dy, so the full offset is computed here for the
        // tracker.
        tracker.onScroll(computeVerticalScrollOffset());
    }
}
