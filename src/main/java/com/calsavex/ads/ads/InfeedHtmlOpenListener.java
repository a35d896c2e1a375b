/*
 * Starts viewability tracking for an InfeedHtml ad when its container opens, unless the ad is
 * already impressed. It stores a new ViewabilityMeasurer on the ad, so close can stop it, and
 * reports changes to InfeedHtmlViewabilityListener.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class InfeedHtmlOpenListener extends Container.OnOpenListener {

    final Infeed.InfeedHtml infeedHtml;

    InfeedHtmlOpenListener(Infeed.InfeedHtml infeedHtml) {
        this.infeedHtml = infeedHtml;
    }

    @Override
    public void onOpen() {
        if (infeedHtml.impressed) {
            return;
        }

        infeedHtml.viewabilityMeasurer = new ViewabilityMeasurer(20L);
        infeedHtml.viewabilityMeasurer.addOnViewabilityChangeListener(
                new InfeedHtmlViewabilityListener(InfeedHtmlOpenListener.this)
        );
        infeedHtml.viewabilityMeasurer.track(infeedHtml.getView());
    }
}
