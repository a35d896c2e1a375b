/*
 * Turns each viewability update into an impression check and a visibility flag that is passed to
 * the banner's video player.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class BannerVideoViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final Banner.BannerVideo bannerVideo;

    BannerVideoViewabilityListener(Banner.BannerVideo bannerVideo) {
        this.bannerVideo = bannerVideo;
    }

    @Override
    public void onViewabilityChange(int viewability, ViewabilityMeasurer.POSITION position) {
        // Player visibility uses a fixed 50 percent cutoff and also requires the player's own view
        // to be visible.
        boolean visible = viewability >= 50
                && ViewabilityMeasurer.isVisible(bannerVideo.player.getView());

        // The impression threshold is impTrackingInView rather than 50, so an impression can be
        // recorded while the player is treated as hidden.
        if (!bannerVideo.impressed && viewability >= bannerVideo.impTrackingInView) {
            bannerVideo.markImpressed();
            bannerVideo.registerMRCImpression(bannerVideo.viewabilityMeasurer, 2000);
        }

        bannerVideo.player.handleState(visible);
    }
}
