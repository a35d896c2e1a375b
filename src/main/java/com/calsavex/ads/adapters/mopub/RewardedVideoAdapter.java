/*
 * Adapts the SDK's placements to MoPub's rewarded ad interface. Instead of a listener object, it
 * reports through static MoPubRewardedVideoManager calls keyed by this class and the placement id.
 * checkAndInitializeSdk returns the controller's initialized flag, and loadWithSdkInitialized
 * records consent and, if the controller is initialized, calls loadAd. loadAd requests an ad and
 * maps its events to started, playback error, clicked, closed and completed reports. isReady and
 * show work on the stored ad, which onClosed clears for a matching placement and onInvalidate
 * clears unconditionally.
 */
package com.calsavex.ads.adapters.mopub;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Date;
import java.util.Map;

public class RewardedVideoAdapter extends CustomEventRewardedAd {
    /**
     * Read from the "placementid" server extra. It is also the network id returned by
     * getAdNetworkId and the id passed in every manager call.
     */
    private String placementId;
    /**
     * Ad held between load and show. isReady reports whether it is set, and show uses it.
     */
    private Ad ad;
    private Controller controller;

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        placementId = serverExtras.get("placementid");
        controller = Controller.getInstance();

        // Both flags default to UNKNOWN. A throw on the second call leaves gdprApplies UNKNOWN
        // while keeping the YES or NO already read for canCollectPII.
        ConsentState canCollectPII = ConsentState.UNKNOWN;
        ConsentState gdprApplies = ConsentState.UNKNOWN;
        try {
            canCollectPII = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            gdprApplies = MoPub.getPersonalInformationManager().gdprApplies() ? ConsentState.YES : ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded with the current time in milliseconds before the initialization check, so it
        // applies even when the load is refused.
        controller.getConsentManager().set(canCollectPII, gdprApplies, "", new Date().getTime());

        // When the controller is not initialized, this load is reported to MoPub as a failure.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.rewVid", "Controller not initialized! ");
            // The refusal is reported under the same class and placement id that a success would
            // use.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            loadAd();
            // The mediation platform is set only after loadAd has started its request.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
        }
    }

    private void loadAd() {
        try {
            // A DioSdkException from this lookup is caught below and reported as
            // ADAPTER_CONFIGURATION_ERROR.
            Placement placement = controller.getPlacement(placementId);
            // A null placement is reported to MoPub as a configuration error.
            if (placement == null) {
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                AdRequest request = placement.newAdRequest();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(Ad ad) {
                        // Load success is reported for any received ad without checking its
                        // placement id. Only the event callbacks below filter by placement id.
                        RewardedVideoAdapter.this.ad = ad;
                        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(RewardedVideoAdapter.class, placementId);
                        RewardedVideoAdapter.this.ad.setEventListener(new AdEventListener() {
                            @Override
                            public void onShown(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    MoPubRewardedVideoManager.onRewardedVideoStarted(RewardedVideoAdapter.class, placementId);
                                }
                            }

                            @Override
                            public void onFailedToShow(Ad ad, DIOError error) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // A show failure is passed to MoPub through the
                                    // playback-error call with UNSPECIFIED.
                                    MoPubRewardedVideoManager.onRewardedVideoPlaybackError(RewardedVideoAdapter.class, placementId, MoPubErrorCode.UNSPECIFIED);
                                }
                            }

                            @Override
                            public void onClicked(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    MoPubRewardedVideoManager.onRewardedVideoClicked(RewardedVideoAdapter.class, placementId);
                                }
                            }

                            @Override
                            public void onClosed(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // The ad is cleared before MoPub hears of the close, so
                                    // isReady already returns false when MoPub handles it.
                                    RewardedVideoAdapter.this.ad = null;
                                    MoPubRewardedVideoManager.onRewardedVideoClosed(RewardedVideoAdapter.class, placementId);
                                }
                            }

                            @Override
                            public void onAdCompleted(Ad ad) {
                                if (ad.getPlacementId().equals(placementId)) {
                                    // Every completion is reported as a successful reward with
                                    // amount 0; nothing here reads a reward amount from the ad.
                                    MoPubReward reward = MoPubReward.success("", 0);
                                    MoPubRewardedVideoManager.onRewardedVideoCompleted(RewardedVideoAdapter.class, placementId, reward);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNoAds(DIOError error) {
                        // An empty response is reported as NETWORK_NO_FILL.
                        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.NETWORK_NO_FILL);
                    }

                    @Override
                    public void onFailedToLoad(DIOError error) {
                        // A load failure is reported as no fill. A DioSdkException thrown by
                        // getPlacement is reported as a configuration error instead.
                        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class,
                                placementId, MoPubErrorCode.NETWORK_NO_FILL);
                    }
                });
                // Issued after the listener is attached, so every request callback reaches it.
                request.requestAd();
            }
        } catch (DioSdkException e) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.rewVid", e.getLocalizedMessage());
        }
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        // Returning null means no activity lifecycle events are passed to this adapter.
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> extras, @NonNull Map<String, String> serverExtras) {
        // Only reports the controller's state and starts no initialization itself; initialization
        // has to happen elsewhere before loads can succeed.
        return Controller.getInstance().isInitialized();
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Null until loadWithSdkInitialized has read the server extras.
        return placementId;
    }

    @Override
    protected void onInvalidate() {
        ad = null;
        // Removes the init-listener entry for this placement; the ad is not closed here.
        DioSdkInitListener.getInstance().removeListener(placementId);
    }

    @Override
    protected boolean isReady() {
        // True from the first onLoaded until the ad is closed or onInvalidate.
        return ad != null;
    }

    @Override
    protected void show() {
        // A call before a load, after a close or after onInvalidate does nothing, and no callback
        // is sent to MoPub.
        if (ad != null) {
            // Shows with the controller's context rather than an Activity passed in by MoPub.
            ad.showAd(controller.getContext());
        }
    }
}
