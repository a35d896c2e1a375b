/*
 * Maps the provider key in ad data to a display manager, falling back to UNKNOWN.
 */
package com.calsavex.ads.mediation;

public enum DisplayManager {
    UNKNOWN("unknown"),

    DISPLAY_IO("dio"),
    FACEBOOK("fb");

    private final String value;

    DisplayManager(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "FB" gives FACEBOOK; a null or unmatched key gives UNKNOWN.
     */
    public static DisplayManager fromValue(String value) {
        for (DisplayManager manager: values()) {
            if (manager.getValue().equalsIgnoreCase(value)) {
                return manager;
            }
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }
}
