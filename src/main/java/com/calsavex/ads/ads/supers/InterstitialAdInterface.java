/*
 * Declares an empty interface for interstitial ads, with no methods to implement.
 */
package com.calsavex.ads.ads.supers;

public interface InterstitialAdInterface {
}
