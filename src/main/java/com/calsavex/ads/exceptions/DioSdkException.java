/*
 * Checked exception that only forwards a message string to Exception.
 */
package com.calsavex.ads.exceptions;

public class DioSdkException extends Exception {
    public DioSdkException(String s) {
        super(s);
    }
}
