/*
 * Forwards each viewability change of an HTML headline to its event collection, and marks the
 * impression when the visible share reaches impTrackingInView while the ad is not yet impressed.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class HeadlineHtmlViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener{
    final HeadlineHtmlOpenListener openListener;

    HeadlineHtmlViewabilityListener(HeadlineHtmlOpenListener openListener) {
        this.openListener = openListener;
    }

    @Override
    public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION pos) {
        openListener.headlineHtml.collectAndTriggerEvent(percentage);

        // The MRC check gets the measurer the open listener created, with 1000 where the video
        // unit passes 2000.
        if (percentage >= openListener.headlineHtml.impTrackingInView && !openListener.headlineHtml.impressed) {
            openListener.headlineHtml.markImpressed();
            openListener.headlineHtml.registerMRCImpression(openListener.headlineHtml.viewabilityMeasurer, 1000);
        }
    }
}
