/*
 * Ends a dwell early when the ad is clicked: it runs the timer's finish step and cancels the
 * timer, drops the click listener and releases the sticky state.
 */
package com.calsavex.ads.containers;

import com.calsavex.ads.ads.AdUnit;

class DwellClickListener extends AdUnit.OnClickListener {
    final StickyViewabilityListener owner;

    DwellClickListener(StickyViewabilityListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick() {
        if (this.owner.container.dwellTimer != null) {
            this.owner.container.dwellTimer.onFinish();
            this.owner.container.dwellTimer.cancel();
        }

        ((AdUnit)this.owner.container.ad).removeOnClickListener();
        this.owner.container.releaseSticky();
    }
}
