/*
 * Mediated full-screen ad that the provider both loads and shows. preload requests an interstitial
 * and keeps the presenter handed back on load, and showAd delegates to that presenter. The SDK
 * never draws it itself, so render always throws. Provider callbacks map to SDK events: dismissal
 * to onClosed, a click to a beacon plus onClicked, and the impression to markImpressed.
 */
package com.calsavex.ads.mediation;

import android.content.Context;
import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.supers.InterstitialAdInterface;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;

import org.json.JSONObject;

public class MediatedInterstitial extends MediatedAd implements InterstitialAdInterface {
    /**
     * Null until onAdLoaded; showAd uses it to display the ad.
     */
    MediatedInterstitialAdPresenter presenter;

    public MediatedInterstitial(JSONObject adData) {
        super(adData);
        this.adUnitType = AdUnitType.INTERSTITIAL;
    }

    /**
     * Display is left to the provider's presenter, so any render call is an error.
     */
    @Override
    public void render(Context ctx) throws DioSdkInternalException {
        throw new DioSdkInternalException("Mediated interstitial ad is not supposed to be rendered by DIO SDK", ErrorLevel.ErrorLevelError);
    }

    @Override
    public void preload() {
        // Unlike the inline ads, preload checks the context first and reports a generic error when
        // it is missing or has been collected.
        if (context == null || context.get() == null) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorMisc, new Error("Internal error")));
            return;
        }

        if (mediatedAdProvider == null) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoadingMediationAdProvider, new Error("No Mediation Ad Provider")));
            return;
        }

        // The load metric is sent only after both checks pass.
        callMetricAdLoad();

        mediatedAdProvider.createInterstitial(
                context.get(),
                adData,
                new MediatedInterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed() {
                        // onShown comes with the provider's impression (markImpressed).
                    }

                    @Override
                    public void onInterstitialDismissed() {
                        // Exceptions thrown by the app's onClosed are logged so they don't
                        // propagate back into the provider's callback.
                        if (eventListener != null) {
                            try {
                                eventListener.onClosed(MediatedInterstitial.this);
                            } catch (Exception e) {
                                Log.e("DIO_SDK", "Failed to execute callback: ", e);
                            }
                        }
                    }

                    @Override
                    public void onError(DIOError error) {
                        // Every provider error is reported as a preload error, whatever stage it
                        // came from.
                        broadcastPreloadError(error);
                    }

                    @Override
                    public void onAdLoaded(MediatedInterstitialAdPresenter presenter) {
                        MediatedInterstitial.this.presenter = presenter;
                        broadcastPreloadSuccess();
                    }

                    @Override
                    public void onAdClicked() {
                        // The click beacon fires before onClicked.
                        callBeacon(dioClickTrackingBeacon());
                        if (eventListener != null) {
                            eventListener.onClicked(MediatedInterstitial.this);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        markImpressed();
                    }
                }
        );
    }

    @Override
    public void showAd(Context context) {
        // Showing works once: after the impression, a further call reports onFailedToShow instead
        // of showing again.
        if (impressed) {
            Controller.getInstance().logError(MEDIATED + "Trying to call showAd() on an Ad that was already shown", "", ErrorLevel.ErrorLevelError);

            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error(MEDIATED + "Trying to call showAd() on an Ad that was already shown")));
            }
            return;
        }

        // A null presenter means showAd ran before onAdLoaded, or loading failed.
        if (presenter != null) {
            presenter.showInterstitialAd();
        } else {
            Controller.getInstance().logError(MEDIATED + "The ad wasn't loaded yet or unavailable", "", ErrorLevel.ErrorLevelError);
            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error(MEDIATED + "The ad wasn't loaded yet or unavailable")));
            }
        }
    }

    /**
     * No capture is taken; the listener always receives null.
     */
    @Override
    protected void getScreenCapture(ScreenCaptureListener screenCaptureListener) {
        screenCaptureListener.onScreenCaptured(null);
    }
}
