/*
 * Ends a sticky hold early when the ad is clicked. It runs the hold timer's finish steps by hand,
 * cancels the timer so it cannot finish again, detaches the click listener and releases the sticky
 * state.
 */
package com.calsavex.ads.containers;

import com.calsavex.ads.ads.AdUnit;

class HoldClickListener extends AdUnit.OnClickListener {
    final StickyViewabilityListener stickyListener;

    HoldClickListener(StickyViewabilityListener stickyListener) {
        this.stickyListener = stickyListener;
    }

    @Override
    public void onClick() {
        if (stickyListener.container.holdTimer != null) {
            stickyListener.container.holdTimer.onFinish();
            stickyListener.container.holdTimer.cancel();
        }
        ((AdUnit) stickyListener.container.ad).removeOnClickListener();
        stickyListener.container.releaseSticky();

    }
}
