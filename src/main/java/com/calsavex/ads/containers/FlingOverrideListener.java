/*
 * Caps vertical fling speed while the ad is at least partly viewable and on screen.
 */
package com.calsavex.ads.containers;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class FlingOverrideListener extends RecyclerView.OnFlingListener {
    final FlingViewabilityListener owner;

    FlingOverrideListener(FlingViewabilityListener owner) {
        super();
        this.owner = owner;
    }

    public boolean onFling(int velocityX, int velocityY) {
        if (this.owner.container.viewablePercent > 0 && ViewabilityMeasurer.isVisible(this.owner.container.contentView)) {
            int maxVal = this.owner.maxAcceleration;
            // Clamps the velocity to maxAcceleration and keeps its direction: with a max of 3000,
            // a velocity of -8000 is re-flung at -3000, and returning true skips the default
            // fling. Returning false lets the list fling normally.
            if (Math.abs(velocityY) > maxVal) {
                velocityY = Math.abs(maxVal) * (int)Math.signum((double)velocityY);
                this.owner.recyclerView.fling(velocityX, velocityY);
                return true;
            }
        }
        return false;
    }
}
