/*
 * Forwards each changed, nonzero viewability percentage of an HTML infeed to its event collection
 * and marks the impression once the ad's threshold is reached, reaching the ad and its measurer
 * through the open listener's infeedHtml field.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;

class InfeedHtmlViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    /**
     * Starts at 0, which is filtered anyway, so reports 0, 40, 40, 60 forward only 40 and 60.
     */
    int lastPercent = 0;

    final InfeedHtmlOpenListener openListener;

    InfeedHtmlViewabilityListener(InfeedHtmlOpenListener openListener) {
        this.openListener = openListener;
    }

    @Override
    public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
        // Zero and unchanged percentages are skipped. The impression fires once at the threshold,
        // followed by MRC registration with 1000.
        if (percentage == 0)
            return;

        if (lastPercent == percentage)
            return;

        lastPercent = percentage;

        // Runs before the threshold check, so events keep being collected after the impression.
        openListener.infeedHtml.collectAndTriggerEvent(percentage);

        if (percentage < openListener.infeedHtml.impTrackingInView || openListener.infeedHtml.impressed)
            return;

        openListener.infeedHtml.markImpressed();
        openListener.infeedHtml.registerMRCImpression(
                openListener.infeedHtml.viewabilityMeasurer,
                HtmlAd.MRC_DISPLAY_VIEWABLE_DURATION
        );
    }
}
