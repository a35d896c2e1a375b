/*
 * Caps vertical fling speed while the interscroller ad is partly viewable and visible, so a fast
 * scroll cannot skip past it.
 */
package com.calsavex.ads.containers;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class FlingGuardListener extends RecyclerView.OnFlingListener {
    final ViewabilityFlingListener flingListener;

    FlingGuardListener(ViewabilityFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        if (flingListener.container.viewablePercent > 0 && ViewabilityMeasurer.isVisible(flingListener.container.adView)) {
            int absY = Math.abs(velocityY);
            if (absY > flingListener.maxAcceleration) {
                // With maxAcceleration 3000 and velocityY -8000, this re-flings at -3000 and
                // returns true so the original fling is consumed.
                int correctedY = Math.abs(flingListener.maxAcceleration) * (int) Math.signum(velocityY);
                flingListener.recyclerView.fling(velocityX, correctedY);
                return true;
            }
        }

        return false;
    }
}
