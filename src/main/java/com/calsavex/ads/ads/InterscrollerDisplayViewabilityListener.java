/*
 * Sends each reading to the ad held by the open listener, both as a collected event and as a
 * "viewabilityPosition" event carrying the percentage and position.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;

import org.json.JSONArray;

// Forwards viewability updates of a display interscroller and marks the impression once it is visible enough.
class InterscrollerDisplayViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerDisplayOpenListener openListener;

    InterscrollerDisplayViewabilityListener(InterscrollerDisplayOpenListener openListener) {
        this.openListener = openListener;
    }

    @Override
    public void onViewabilityChange(int viewability, ViewabilityMeasurer.POSITION postistion) {
        this.openListener.ad.collectAndTriggerEvent(viewability);
        this.openListener.ad.triggerEvent("viewabilityPosition", (new JSONArray()).put(viewability).put(postistion));
        // Marks the impression once, only for an ad that is not sticky and not yet impressed, when
        // visibility reaches the Controller's tracking percent.
        if (viewability >= Controller.getInstance().getImpTrackingPercent() && !this.openListener.ad.sticky && !this.openListener.ad.impressed) {
            this.openListener.ad.markImpressed();
        }
    }
}
