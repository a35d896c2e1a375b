/*
 * Handles the outcome of an ORTB ad request: a received provider gets an ORTBAdLoadListener and
 * starts loading, and each failure path ends in the caller's onFailToLoad.
 */
package com.calsavex.ads;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdRequestListener;

class ORTBAdRequestListener implements AdRequestListener {

    final Placement placement;
    final Placement.OnORTBLoadListener listener;

    ORTBAdRequestListener(Placement placement, Placement.OnORTBLoadListener listener) {
        this.placement = placement;
        this.listener = listener;
    }

    @Override
    public void onAdReceived(AdProvider adProvider) {
        // Set before loadAd so the provider's load result is routed back to the caller's listener.
        adProvider.setAdLoadListener(new ORTBAdLoadListener(this));

        try {
            adProvider.loadAd();
        } catch (DioSdkException e) {
            // Exceptions from loadAd are reported only as the generic ErrorMisc code.
            listener.onFailToLoad(new DIOError(DioErrorCode.ErrorMisc));
        }
    }

    @Override
    public void onNoAds(DIOError error) {
        listener.onFailToLoad(error);
    }
}
