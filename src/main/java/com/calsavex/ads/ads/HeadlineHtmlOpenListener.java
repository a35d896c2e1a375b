/*
 * Container open callback for an HTML headline: while no impression is recorded, it starts an OM
 * ad session on the web view and tracks the container layout with a new measurer of threshold 20,
 * which reports to HeadlineHtmlViewabilityListener.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class HeadlineHtmlOpenListener extends Container.OnOpenListener {
    final Headline.HeadlineHtml headlineHtml;

    HeadlineHtmlOpenListener(Headline.HeadlineHtml headlineHtml) {
        this.headlineHtml = headlineHtml;
    }

    @Override
    public void onOpen() {
        if (!headlineHtml.impressed) {
            headlineHtml.setOmAdSession(headlineHtml.webView, null);
            // The new measurer replaces the one built in the HeadlineHtml constructor; close stops
            // whichever is current at that time.
            headlineHtml.viewabilityMeasurer = new ViewabilityMeasurer(20);
            headlineHtml.viewabilityMeasurer.addOnViewabilityChangeListener(new HeadlineHtmlViewabilityListener(this));
            headlineHtml.viewabilityMeasurer.track(headlineHtml.container.getLayout());
        }
    }
}
