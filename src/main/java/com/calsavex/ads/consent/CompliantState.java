/*
 * Two-valued YES/NO enum whose getValue returns 1 or 0.
 */
package com.calsavex.ads.consent;

public enum  CompliantState {
    YES(1),
    NO(0);

    private final int value;
    CompliantState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
