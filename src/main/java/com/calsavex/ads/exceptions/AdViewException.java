/*
 * Checked exception type with no message, fields or behavior of its own.
 */
package com.calsavex.ads.exceptions;

public class AdViewException extends Exception {
}
