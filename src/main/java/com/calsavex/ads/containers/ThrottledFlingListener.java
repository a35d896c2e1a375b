/*
 * Caps vertical fling speed while the interscroller is on screen. A fling above the limit is
 * replaced by one at the limit and the original is consumed; any other fling goes to
 * RecyclerView's default handling.
 */
package com.calsavex.ads.containers;

import android.support.v7.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class ThrottledFlingListener extends RecyclerView.OnFlingListener {
    final AutoFlingListener autoFlingListener;

    ThrottledFlingListener(AutoFlingListener autoFlingListener) {
        this.autoFlingListener = autoFlingListener;
    }

    public boolean onFling(int velocityX, int velocityY) {
        if (autoFlingListener.container.viewabilityPercent > 0 && ViewabilityMeasurer.isVisible(autoFlingListener.container.adView)) {
            if (Math.abs(velocityY) > autoFlingListener.maxAcceleration) {
                // Keeps the direction and clamps the speed. For example, with a limit of 4000, a
                // velocityY of -9000 becomes -4000. The new fling comes back through this listener
                // at exactly the limit, so it is not clamped again.
                int newVelocity = Math.abs(autoFlingListener.maxAcceleration) * (int) Math.signum(velocityY);
                autoFlingListener.recyclerView.fling(velocityX, newVelocity);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
