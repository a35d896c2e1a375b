/*
 * While installed during the sticky phase, snaps the list back to the ad's position on every
 * intercepted touch and consumes move gestures so the list cannot be dragged away; other actions
 * pass through.
 */
package com.calsavex.ads.containers;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class ScrollLockTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    final StickyViewabilityListener listener;

    ScrollLockTouchListener(StickyViewabilityListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        rv.scrollToPosition(listener.container.adPosition);
        return e.getAction() == MotionEvent.ACTION_MOVE;
    }
}
