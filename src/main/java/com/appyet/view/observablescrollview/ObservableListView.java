/*
 * Lets a ListView report its scroll state through a ScrollTracker. Each touch event goes to the
 * tracker before the list handles it, and each scroll change goes to it afterwards. Both carry the
 * list's computed vertical offset. setScrollViewCallbacks stores the receiver on the tracker, so
 * nothing is reported until it is called.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports its scroll direction.
 */
public class ObservableListView extends ListView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The offset is read before super handles the event, so a touch-down records where the
        // gesture started.
        tracker.onTouch(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The tracker gets computeVerticalScrollOffset rather than t, so ListView and RecyclerView
        // feed it the same kind of value.
        tracker.onScroll(computeVerticalScrollOffset());
    }
}
