/*
 * Starts the sticky phase of an interscroller once the ad is fully visible or its bottom shows. It
 * scrolls to the ad and locks touches. It then either runs a dwell countdown with a progress bar
 * and click-to-skip, or, when there is no hold period, marks the ad impressed and releases it at
 * once. In both cases it clears pendingSticky and marks the container bound.
 */
package com.calsavex.ads.containers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class StickyViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerContainer container;
    final RecyclerView recyclerView;
    final ViewGroup parentView;

    StickyViewabilityListener(InterscrollerContainer container, RecyclerView recyclerView, ViewGroup parentView) {
        super();
        this.container = container;
        this.recyclerView = recyclerView;
        this.parentView = parentView;
    }

    @Override
    public void onViewabilityChange(int viewable, ViewabilityMeasurer.POSITION thePosistion) {
        if (viewable >= 100 || thePosistion == ViewabilityMeasurer.POSITION.BOTTOM_IS_VISIBLE) {
            // pendingSticky is cleared at the end of this block, so the block runs once per
            // registration; with no known position nothing happens.
            if (this.container.ad.isSticky() && this.container.pendingSticky && this.container.adPosition != null) {
                ScrollLockTouchListener touchListener = new ScrollLockTouchListener(this);
                this.recyclerView.smoothScrollToPosition(this.container.adPosition);
                this.recyclerView.addOnItemTouchListener(touchListener);

                if (this.container.ad.getHoldPeriod() > 0) {
                    this.container.startDwellTimer(this.container.ad.getHoldPeriod());
                    ProgressBar dwellTimerProgress = this.container.ad.addProgressBar();
                    dwellTimerProgress.setVisibility(View.VISIBLE);


                    // Progress is counted in milliseconds, so a hold period of 5 gives a max of
                    // 5000, updated every 10 ms by the timer.
                    dwellTimerProgress.setMax(this.container.ad.getHoldPeriod() * 1000);
                    this.container.dwellTimer = new DwellCountDownTimer(this, (long)(this.container.ad.getHoldPeriod() * 1000), 10L, dwellTimerProgress, touchListener);
                    AdUnit ad = (AdUnit)this.container.ad;
                    // A click ends the dwell early through DwellClickListener.
                    ad.setOnClickListener(new DwellClickListener(this));
                    this.container.dwellTimer.start();

                } else {

                    ((AdUnit)this.container.ad).markImpressed();
                    // With no hold period, the touch lock is removed right away and the MRC
                    // impression is registered with 2000 ms for video and 1000 ms otherwise.
                    this.container.releaseSticky();
                    this.recyclerView.removeOnItemTouchListener(touchListener);
                    AdUnit ad = (AdUnit)container.ad;
                    ViewabilityMeasurer measurer = container.ad.getViewablityMeasurer();
                    int mrcReachTime;
                    if (((AdUnit)container.ad).getFormat().equals("video")) {
                        mrcReachTime = 2000;
                    } else {
                        mrcReachTime = 1000;
                    }
                    ad.registerMRCImpression(measurer, mrcReachTime);
                    this.container.ad.lockFooter(false);
                    this.container.ad.setSticky(false);
                    ((RecyclerView)this.parentView).removeOnItemTouchListener(touchListener);
                }
                this.container.pendingSticky = false;
                // A sticky ad is marked bound here, once the sticky phase has started.
                this.container.bound = true;
            }
        }
    }
}
