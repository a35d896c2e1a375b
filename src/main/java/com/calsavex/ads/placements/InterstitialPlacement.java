/*
 * Interstitial ad placement: it sets the unit type to INTERSTITIAL and loads ads from an ORTB
 * response through the shared Placement flow; it builds no container.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.AdUnitType;

public class InterstitialPlacement extends Placement {
    public InterstitialPlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.INTERSTITIAL;
    }

    public void loadInterstitialFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }
}
