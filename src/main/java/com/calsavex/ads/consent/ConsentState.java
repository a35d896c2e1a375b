/*
 * Three-state consent answer; getValue maps YES, NO and UNKNOWN to 1, 0 and -1.
 */
package com.calsavex.ads.consent;

public enum ConsentState {
    YES(1),
    NO(0),
    UNKNOWN(-1);

    private final int value;
    ConsentState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
