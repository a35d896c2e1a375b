/*
 * Numeric mediated ad type codes; fromValue scans every constant and returns UNKNOWN for any
 * unlisted number, so fromValue(7) gives UNKNOWN.
 */
package com.calsavex.ads.mediation;

public enum MediatedAdType {
    UNKNOWN(0),

    BANNER(1),
    VIDEO(2),
    AUDIO(3),
    NATIVE(4);

    private final int value;

    MediatedAdType(int value) {
        this.value = value;
    }

    public static MediatedAdType fromValue(int value) {
        for (MediatedAdType type: values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
