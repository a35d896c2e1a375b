package com.calsavex.ads;

import com.calsavex.ads.ads.AdUnitType;

/** Interstitial ad placement */

public class InterstitialPlacement extends Placement {
    /**
     * Both delays start at 5 and the setters store any value unchecked, including zero or
     * negative.
     */
    private int skippableIn = 5;
    private int closeButtonDelay = 5;

    public InterstitialPlacement(String id) {
        super(id);
    }

    /**
     * @return after how long an interstitial becomes skippable. Default is 5
     */
    public int getSkippableIn() {
        return skippableIn;
    }

    /**
     * @param skippableIn after how long an interstitial becomes skippable
     */
    public void setSkippableIn(int skippableIn) {
        this.skippableIn = skippableIn;
    }

    /**
     * Returns after how many seconds a close button appears. Default is 5 seconds
     * @return After how many seconds a close button appears
     */
    public int getCloseButtonDelay() {
        return closeButtonDelay;
    }

    /**
     * Sets after how many seconds a close button appears. Default is 5 seconds
     * @param closeButtonDelay After how many seconds a close button appears
     */
    public void setCloseButtonDelay(int closeButtonDelay) {
        this.closeButtonDelay = closeButtonDelay;
    }

    /**
     * Loads Interstitial ad from ORTB response
     * @param response ORTB response string
     * @param listener completion listener
     */
    public void loadInterstitialFromORTB(String response, OnORTBLoadListener listener) {
        // The unit type is fixed to INTERSTITIAL, so the response is loaded as this placement's
        // format.
        newORTBRequest(response, AdUnitType.INTERSTITIAL, listener);
    }
}
