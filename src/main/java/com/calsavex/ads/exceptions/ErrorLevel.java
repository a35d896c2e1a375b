/*
 * Severity levels for reported errors, each tied to a short string label that getValue returns.
 */
package com.calsavex.ads.exceptions;

public enum ErrorLevel {

    ErrorLevelWarning("warn"),
    ErrorLevelFatal("fatal"),
    ErrorLevelError("error"),
    ErrorLevelTrackingError("trackingError");

    private final String value;

    ErrorLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
