/*
 * Adapts the SDK's infeed placements to MoPub's custom banner interface. loadBanner takes the
 * placement id from the server extras, copies MoPub's consent flags into the consent manager and,
 * once the controller is initialized, calls loadAd. loadAd creates an ad request whose callbacks
 * turn load results into banner listener calls. A received ad is bound into a RelativeLayout that
 * is handed to MoPub, and its later shown, failed and clicked events are forwarded. onInvalidate
 * drops the ad, removes this placement's init-listener entry and closes the ad of the stored
 * request.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.consent.ConsentState;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Date;
import java.util.Map;

public class InfeedAdapter extends CustomEventBanner {

    /**
     * Read from the "placementid" server extra. It selects the placement, filters every ad event
     * and is the key removed from DioSdkInitListener.
     */
    private String placementId;
    private Ad ad;
    /**
     * Id of the most recent request; onInvalidate looks the request up by this id to close its ad.
     */
    private String adRequestId;
    private Controller controller;

    @Override
    protected void loadBanner(Context context, final CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        placementId = serverExtras.get("placementid");
        controller = Controller.getInstance();

        // Both flags start as UNKNOWN so a throw from MoPub's manager leaves a defined value. If
        // the first call returns true and the second throws, the consent manager gets
        // canCollectPII YES and gdprApplies UNKNOWN.
        ConsentState canCollectPII = ConsentState.UNKNOWN;
        ConsentState gdprApplies = ConsentState.UNKNOWN;
        try {
            canCollectPII = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            gdprApplies = MoPub.getPersonalInformationManager().gdprApplies() ? ConsentState.YES : ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Consent is recorded with the current time in milliseconds before the initialization
        // check, so it is stored even when this load then fails.
        controller.getConsentManager().set(canCollectPII, gdprApplies, "", new Date().getTime());

        // When the controller is not initialized, this load is reported to the listener as failed.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.infeed", "Controller not initialized! ");
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // The mediation platform is marked before the request is issued.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
            loadAd(listener);
        }
    }

    private void loadAd(final CustomEventBannerListener listener) {
        try {
            // getPlacement can throw DioSdkException, which the catch below reports as
            // ADAPTER_CONFIGURATION_ERROR.
            final Placement placement = controller.getPlacement(placementId);
            // A null placement is reported to the listener as a failed load.
            if (placement != null) {
                final AdRequest request = placement.newAdRequest();
                // Saved before the request starts, so onInvalidate can find the request even while
                // it is still loading.
                adRequestId = request.getId();

                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(final Ad ad) {
                        // An ad that is not an InfeedAdInterface returns here without calling the
                        // listener, so MoPub receives neither a load nor a failure for it.
                        if (!(ad instanceof InfeedAdInterface)) return;
                        InfeedAdapter.this.ad =  ad;
                        // Only the view building and onBannerLoaded depend on the placement id
                        // matching; the event listener below is attached either way.
                        if (InfeedAdapter.this.ad.getPlacementId().equals(placementId)) {
                            // The placement must be an InfeedPlacement for the cast below. The
                            // container for this request id is bound into a fresh view, and that
                            // view is what MoPub displays.
                            RelativeLayout v = InlineContainer.getAdView(controller.getContext());
                            ((InfeedPlacement) placement).getContainer(request.getId()).bindTo(v);

                            listener.onBannerLoaded(v);
                        }
                        // Each callback checks the placement id again before forwarding to the
                        // banner listener.
                        InfeedAdapter.this.ad.setEventListener(new AdEventListener() {
                            @Override
                            public void onShown(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onBannerImpression();
                                }
                            }

                            @Override
                            public void onFailedToShow(Ad ad, DIOError error) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // A show failure is reported through onBannerFailed with
                                    // INTERNAL_ERROR.
                                    listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                }
                            }

                            @Override
                            public void onClicked(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onBannerClicked();
                                }
                            }

                            // Close and completion events are not forwarded to MoPub.
                            @Override
                            public void onClosed(Ad ad) {

                            }

                            @Override
                            public void onAdCompleted(Ad ad) {

                            }
                        });
                    }

                    public void onNoAds(DIOError error) {
                        listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }

                    @Override
                    public void onFailedToLoad(DIOError error) {
                        // A load failure is reported as no fill.
                        listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                });
                // The request listener is attached before requestAd, so callbacks from the request
                // find it in place.
                request.requestAd();
            } else {
                listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (DioSdkException e) {
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.infeed", e.getLocalizedMessage());
        }
    }

    @Override
    protected void onInvalidate() {
        // Clearing the reference lets the adapter drop the ad even if the close steps below find
        // nothing.
        ad = null;

        DioSdkInitListener.getInstance().removeListener(placementId);
        try {
            // Each lookup is null-checked. A missing placement, an unknown request id or a request
            // without an ad leaves nothing to close, and a DioSdkException is only logged.
            Placement placement = Controller.getInstance().getPlacement(placementId);
            AdRequest request = placement != null ? placement.getAdRequestById(adRequestId) : null;
            Ad requestAd = request != null ? request.getAd() : null;
            if (requestAd != null) {
                requestAd.close();
            }
        } catch (DioSdkException e) {
            Log.e("dio.adapters.infeed", e.getLocalizedMessage());
        }
    }
}
