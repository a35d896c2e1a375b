/*
 * Interstitial callbacks: loading hands over a presenter, then display and dismissal are reported.
 */
package com.calsavex.ads.mediation;

public interface MediatedInterstitialAdListener extends BaseMediatedAdListener {
    void onInterstitialDisplayed();
    void onInterstitialDismissed();
    void onAdLoaded(MediatedInterstitialAdPresenter presenter);
}
