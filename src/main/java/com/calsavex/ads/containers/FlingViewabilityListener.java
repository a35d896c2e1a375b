/*
 * Copies each viewability reading into the container for FlingOverrideListener. The first time the
 * ad shows at all, it stops the current scroll, starts a fixed 1000 px/s fling in the positive y
 * direction and installs the fling cap. The flung flag keeps this to once per listener.
 */
package com.calsavex.ads.containers;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class FlingViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    boolean flung;
    final RecyclerView recyclerView;
    final int maxAcceleration;
    final InterscrollerContainer container;

    FlingViewabilityListener(InterscrollerContainer container, RecyclerView recyclerView, int maxAcceleration) {
        super();
        this.flung = false;
        this.container = container;
        this.recyclerView = recyclerView;
        this.maxAcceleration = maxAcceleration;
    }

    @Override
    public void onViewabilityChange(int viewable, ViewabilityMeasurer.POSITION thePosistion) {
        this.container.viewablePercent = viewable;
        if (viewable > 0 && !this.flung) {
            this.recyclerView.stopScroll();
            this.recyclerView.fling(0, 1000);
            this.flung = true;
            this.recyclerView.setOnFlingListener(new FlingOverrideListener(this));
        }
    }
}
