// Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the AdMob adapter calls.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {

    void onInitializationSucceeded();

    void onInitializationFailed(String errorMessage);
}
