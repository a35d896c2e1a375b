/*
 * Infeed placement that stores three display flags and builds an InfeedAdContainer from this
 * placement and a request id. loadInfeedFromORTB forwards data to the inherited newORTBRequest
 * typed INFEED.
 */
package com.calsavex.ads;

import android.content.Context;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InfeedAdContainer;

public class InfeedPlacement extends  Placement {

    /**
     * Defaults are not full width, framed, and timer shown; each changes only through its setter.
     */
    private boolean fullWidth = false;
    private boolean frameless = false;
    private boolean showTimer = true;

    public InfeedPlacement(String placementId) {
        super(placementId);
    }

    /**
     * Each call builds a fresh container, handing it this placement with its current flags.
     */
    public InfeedAdContainer getInfeedContainer(Context context, String requestId) {
        return new InfeedAdContainer(context, this, requestId);
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public boolean isFullWidth() {
        return this.fullWidth;
    }

    public boolean isFrameless() {
        return this.frameless;
    }

    public void setFrameless(boolean frameless) {
        this.frameless = frameless;
    }

    public boolean isShowTimer() {
        return showTimer;
    }

    /**
     * Indicates whether to show the timer of the container. Defaults to true.
     *
     * @param showTimer boolean
     */
    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public void loadInfeedFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.INFEED, listener);
    }
}
