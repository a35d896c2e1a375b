/*
 * Lists mediation platforms with fixed integer codes; fromValue maps a code back and returns NONE
 * for 0 and for any unrecognized code such as -1 or 4.
 */
package com.calsavex.ads.request;

public enum MediationPlatform {
    NONE(0),
    APPLOVIN(1),
    GAM(2),
    IRONSOURCE(3);


    private final int value;

    MediationPlatform(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static MediationPlatform fromValue(int value) {
        switch (value) {
            case 1:
                return APPLOVIN;
            case 2:
                return GAM;
            case 3:
                return IRONSOURCE;
            default:
                return NONE;
        }
    }
}
