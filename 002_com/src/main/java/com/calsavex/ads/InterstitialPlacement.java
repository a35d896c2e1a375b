/*
 * Interstitial placement whose one added method passes caller data to the inherited newORTBRequest
 * with the INTERSTITIAL unit type.
 */
package com.calsavex.ads;

import com.calsavex.ads.ads.AdUnitType;

public class InterstitialPlacement extends Placement {

    public InterstitialPlacement(String placementId) {
        super(placementId);
    }

    public void loadInterstitialFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.INTERSTITIAL, listener);
    }
}
