/*
 * On an interstitial orientation change, registers a one-shot GlobalLayoutListener so the ad's new
 * size and exposure are reported after layout; it does nothing without a layout.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.DioInterstitialActivity;

class OrientationChangeListener implements DioInterstitialActivity.OnOrientationChangeListener {
	final Interstitial.InterstitialHtml htmlAd;

	OrientationChangeListener(Interstitial.InterstitialHtml ad) {
		htmlAd = ad;
	}

	@Override
	public void onOrientationChange(int orientation) {
		if (htmlAd.container.getLayout() == null) return;
		htmlAd.container.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
	}
}
