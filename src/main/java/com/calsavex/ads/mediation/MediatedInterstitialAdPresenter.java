package com.calsavex.ads.mediation;

/**
 * Shows a loaded mediated interstitial; the provider passes it to onAdLoaded.
 */
public interface MediatedInterstitialAdPresenter {
    void showInterstitialAd();
}
