/*
 * Starts the sticky hold of an interscroller once it is fully visible or its bottom edge shows. It
 * smooth-scrolls the list to the ad row and locks touch scrolling. It then either runs a hold
 * countdown with a progress bar and an early release on click, or releases the ad at once when no
 * hold period is set.
 */
package com.calsavex.ads.containers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class StickyViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerContainer container;
    final RecyclerView recyclerView;

    StickyViewabilityListener(InterscrollerContainer container, RecyclerView recyclerView) {
        super();
        this.container = container;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewabilityChange(int percent, ViewabilityMeasurer.POSITION position) {
        // After the hold starts, stickyPending is cleared below, so later viewability callbacks
        // fall through here.
        if ((percent >= 100 || position == ViewabilityMeasurer.POSITION.BOTTOM_IS_VISIBLE) && container.ad.isSticky() && container.stickyPending) {

            // Without a known position nothing happens and stickyPending stays true, so a later
            // callback can try again.
            if (container.adPosition != null) {
                ScrollLockTouchListener temporaryTouchListener = new ScrollLockTouchListener(this);
                recyclerView.smoothScrollToPosition(container.adPosition);
                recyclerView.addOnItemTouchListener(temporaryTouchListener);

                if (container.ad.getHoldPeriod() > 0) {
                    container.startHoldTimer(container.ad.getHoldPeriod());
                    final ProgressBar progBar = container.ad.addProgressBar();
                    progBar.setVisibility(View.VISIBLE);
                    // The bar's maximum is in milliseconds, the same as the timer's length, and
                    // the timer ticks every 10 ms.
                    progBar.setMax(container.ad.getHoldPeriod() * 1000);
                    container.holdTimer = new HoldCountDownTimer(this, container.ad.getHoldPeriod() * 1000, 10, progBar, temporaryTouchListener);
                    ((AdUnit) container.ad).setOnClickListener(new HoldClickListener(this));
                    container.holdTimer.start();
                } else {
                    ((AdUnit) container.ad).markImpressed();
                    container.releaseSticky();
                    recyclerView.removeOnItemTouchListener(temporaryTouchListener);
                }
                container.stickyPending = false;
                container.boundToParent = true;
            }
        }
    }

}
