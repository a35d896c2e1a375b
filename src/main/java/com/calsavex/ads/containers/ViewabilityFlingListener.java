/*
 * Reacts to viewability changes for an interscroller ad. It stores the current percentage on the
 * container and, the first time any part becomes viewable, stops the scroll and starts a fixed
 * catch fling, then installs FlingGuardListener.
 */
package com.calsavex.ads.containers;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class ViewabilityFlingListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerContainer container;
    boolean flung = false;
    final RecyclerView recyclerView;
    final int maxAcceleration;

    ViewabilityFlingListener(InterscrollerContainer container, RecyclerView recyclerView, int maxAcceleration) {
        this.container = container;
        this.recyclerView = recyclerView;
        this.maxAcceleration = maxAcceleration;
    }

    @Override
    public void onViabilityChange(int viewablePercent, ViewabilityMeasurer.POSITION adPos) {
        container.viewablePercent = viewablePercent;
        // The flung flag makes the catch fling and the guard installation happen only once per
        // listener.
        if (viewablePercent > 0 && !flung) {
            recyclerView.stopScroll();
            recyclerView.fling(0, InterscrollerContainer.CATCH_SMOOTH_FACTOR);
            flung = true;
            recyclerView.setOnFlingListener(new FlingGuardListener(this));
        }
    }
}
