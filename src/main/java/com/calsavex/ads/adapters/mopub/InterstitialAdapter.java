/*
 * Adapts the SDK's placements to MoPub's custom interstitial interface. loadInterstitial copies
 * MoPub's consent flags into the consent manager and, if the controller is initialized, calls
 * loadAd. loadAd requests an ad and reports the outcome to the interstitial listener. The received
 * ad's shown, failed, clicked and closed events are then forwarded as shown, failed, clicked and
 * dismissed calls. showInterstitial displays the stored ad with the controller's context, and
 * onInvalidate clears that ad and removes this placement's init-listener entry.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.consent.ConsentState;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Date;
import java.util.Map;

public class InterstitialAdapter extends CustomEventInterstitial {
    /**
     * Read from the "placementid" server extra and compared with each ad's placement id before any
     * callback is forwarded.
     */
    private String placementId;
    /**
     * Latest received ad. showInterstitial requires it to be set, but it is null before any ad
     * arrives and after onInvalidate.
     */
    private Ad ad;
    private Controller controller;

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        placementId = serverExtras.get("placementid");
        controller = Controller.getInstance();

        // Both flags default to UNKNOWN. If gdprApplies() throws after
        // canCollectPersonalInformation() returned false, the manager records NO and UNKNOWN.
        ConsentState canCollectPII = ConsentState.UNKNOWN;
        ConsentState gdprApplies = ConsentState.UNKNOWN;
        try {
            canCollectPII = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            gdprApplies = MoPub.getPersonalInformationManager().gdprApplies() ? ConsentState.YES : ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored before the initialization check, so consent is updated even when the load is
        // refused.
        controller.getConsentManager().set(canCollectPII, gdprApplies, "", new Date().getTime());

        // When the controller is not initialized, this load is reported as failed.
        if ( !controller.isInitialized() ) {
            Log.d("dio.adapters.inter", "Controller not initialized! ");
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            loadAd(listener);
            // The mediation platform is set only after loadAd has issued its request or reported
            // its failure.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);

        }
    }

    private void loadAd(final CustomEventInterstitialListener listener) {
        try {
            // A DioSdkException from this lookup goes to the catch below and is reported as
            // ADAPTER_CONFIGURATION_ERROR.
            Placement placement = controller.getPlacement(placementId);
            // A null placement ends the load with a failure callback.
            if ( placement == null) {
                listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                final AdRequest request = placement.newAdRequest();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(Ad ad) {
                        // The ad is kept and the event listener is attached even when the
                        // placement id differs; only onInterstitialLoaded is gated by the match.
                        InterstitialAdapter.this.ad = ad;
                        if (ad.getPlacementId().equals(placementId)) {
                            listener.onInterstitialLoaded();
                        }
                        InterstitialAdapter.this.ad.setEventListener(new AdEventListener() {
                            @Override
                            public void onShown(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onInterstitialShown();
                                }
                            }

                            @Override
                            public void onFailedToShow(Ad ad, DIOError error) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // A show failure is reported through onInterstitialFailed with
                                    // UNSPECIFIED.
                                    listener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                                }
                            }

                            @Override
                            public void onClicked(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onInterstitialClicked();
                                }
                            }

                            @Override
                            public void onClosed(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // The SDK's close event becomes MoPub's dismissal.
                                    listener.onInterstitialDismissed();
                                }
                            }

                            @Override
                            public void onAdCompleted(Ad ad) {

                            }
                        });
                    }

                    @Override
                    public void onNoAds(DIOError error) {
                        listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }

                    @Override
                    public void onFailedToLoad(DIOError error) {
                        // A load failure maps to no fill. A DioSdkException thrown by
                        // getPlacement maps to a configuration error instead.
                        listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                });
                // Runs after the listener is set, so the request's callbacks reach it.
                request.requestAd();
            }
        } catch (DioSdkException e) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.inter", e.getLocalizedMessage());
        }
    }

    @Override
    protected void showInterstitial() {
        // Shows with the controller's context rather than the Context passed to loadInterstitial.
        ad.showAd(controller.getContext());
    }

    @Override
    protected void onInvalidate() {
        ad = null;
        // Removes the init-listener entry keyed by this placement id; the ad itself is not closed
        // here.
        DioSdkInitListener.getInstance().removeListener(placementId);
    }
}
