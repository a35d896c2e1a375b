package com.calsavex.ads.ads;

/**
 * Ad unit types. The server names them by the lower-case constant name, in the placements list
 * ("type") and in bids (ext.dio.adUnitType).
 */
public enum AdUnitType {
    NOTYPE, INTERSTITIAL, BANNER, INFEED, MEDIUMRECTANGLE, INTERSCROLLER, REWARDEDVIDEO, INLINE, INRING, HEADLINE;

    public String getValue() {
        return name().toLowerCase(java.util.Locale.US);
    }

    public String getName() {
        return name();
    }

    /**
     * Types shown inside the app's own views rather than full screen or as audio.
     */
    public boolean isInlineType() {
        return this == BANNER || this == MEDIUMRECTANGLE || this == INFEED || this == INTERSCROLLER
                || this == INLINE || this == HEADLINE;
    }
}
