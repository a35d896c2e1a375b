/*
 * When the container reports that closing is allowed, turns Back handling back on in the
 * interstitial activity and attaches a key listener to the current web view, so the Back key
 * closes the ad.
 */
package com.calsavex.ads.ads;

import android.view.View;

import com.calsavex.ads.ads.components.Container;

class CloseEnabledListener extends Container.OnCloseEnabledListener {
	final Interstitial.InterstitialHtml htmlAd;

	CloseEnabledListener(Interstitial.InterstitialHtml ad) {
		htmlAd = ad;
	}

	@Override
	public void onCloseEnabled() {
		if (htmlAd.activity != null) {
			htmlAd.activity.setBackEnabled(true);
			View webView = htmlAd.getCurrentWebView();
			if (webView != null) {
				webView.setOnKeyListener(new ViewKeyListener(this));
			}
		}
	}
}
