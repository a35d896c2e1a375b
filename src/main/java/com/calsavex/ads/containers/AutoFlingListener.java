/*
 * Starts one automatic downward fling of the list the first time the interscroller becomes partly
 * visible, then installs a fling listener built from this object; every viewability update is also
 * copied into the container.
 */
package com.calsavex.ads.containers;

import android.support.v7.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class AutoFlingListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerContainer container;
    final RecyclerView recyclerView;
    final int maxAcceleration;
    /**
     * Never reset, so the automatic fling runs at most once per listener.
     */
    boolean flingStarted = false;

    AutoFlingListener(InterscrollerContainer container, RecyclerView recyclerView, int maxAcceleration) {
        this.container = container;
        this.recyclerView = recyclerView;
        this.maxAcceleration = maxAcceleration;
    }

    @Override
    public void onViewabilityChange(int i, ViewabilityMeasurer.POSITION position) {
        container.viewabilityPercent = i;
        if (i > 0 && !flingStarted) {
            recyclerView.stopScroll();
            recyclerView.fling(0, 1000);
            flingStarted = true;
            recyclerView.setOnFlingListener(new ThrottledFlingListener(this));
        }
    }
}
