/*
 * Holds a RecyclerView on the interscroller row during a sticky hold: every intercepted touch
 * scrolls back to the ad position, and move events are consumed so the list cannot be dragged
 * away.
 */
package com.calsavex.ads.containers;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

class ScrollLockTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    final StickyViewabilityListener stickyListener;

    ScrollLockTouchListener(StickyViewabilityListener stickyListener) {
        super();
        this.stickyListener = stickyListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        recyclerView.scrollToPosition(stickyListener.container.adPosition);
        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
    }
}
