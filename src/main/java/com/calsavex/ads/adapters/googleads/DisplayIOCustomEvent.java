/*
 * Connects the Google Mobile Ads mediation adapter API to the Controller-based ad SDK. initialize
 * reads an app ID from the "parameter" JSON server parameter and starts Controller. Banner and
 * interstitial loads both go through loadDIOAd, each passing its own callback and null for the
 * other. loadDIOAd needs an initialized Controller, reads the placement ID from the same JSON,
 * looks up the Placement, applies interscroller flags and builds an AdRequest tagged with the GAM
 * mediation platform. On success it binds the ad into a view or hands showing to the interstitial
 * callback, then forwards ad events; each rejected load reports through notifyError.
 */
package com.calsavex.ads.adapters.googleads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.containers.InterscrollerContainer;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.BannerPlacement;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.InlinePlacement;
import com.calsavex.ads.placements.InterscrollerPlacement;
import com.calsavex.ads.placements.MediumRectanglePlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.request.AdRequestBuilder;
import com.calsavex.ads.request.MediationPlatform;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep no fields; shared state lives in the Controller singleton returned by
 * Controller.getInstance().
 */
public class DisplayIOCustomEvent extends Adapter {
    public static final String TAG = "DIO_SDK";
    public static final String DOMAIN = "display.io";
    public static final String MISSED_CUSTOM_PARAMETER = ": missed custom parameter";
    public static final String FAILED_TO_LOAD_AD_FOR_PLACEMENT_ID =
            ": failed to load ad for placement ID: ";
    public static final String NO_PLACEMENT_WITH_ID = ": no placement with ID: ";
    public static final String DIO_AD_REQUEST = "dioAdRequest";

    /**
     * Splits the Controller version on literal dots and parses the first three parts, so "4.2.1"
     * gives VersionInfo(4, 2, 1). Parts after the third are ignored. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private VersionInfo formatVersion() {
        String fullVer = Controller.getInstance().getVer();

        String[] splitVer = fullVer.split("\\.");

        int versionMajor = Integer.parseInt(splitVer[0]);
        int versionMinor = Integer.parseInt(splitVer[1]);
        int versionMicro = Integer.parseInt(splitVer[2]);
        return new VersionInfo(versionMajor, versionMinor, versionMicro);
    }

    /**
     * Callers pass exactly one non-null callback, which also decides the load type. notifyError
     * tolerates the null one, so every early return below can report without checking which kind
     * of load this is.
     */
    private void loadDIOAd(Context context,
                           Bundle serverParameters,
                           Bundle mediationExtras,
                           MediationAdLoadCallback<MediationBannerAd,
                           MediationBannerAdCallback> dioAdCallbackBannerAd,
                           MediationAdLoadCallback<MediationInterstitialAd,
                           MediationInterstitialAdCallback> dioAdCallbackInterstitialAd) {

        if (!Controller.getInstance().isInitialized()) {
            notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                    1, TAG + " not initialized");
            Log.e(TAG, TAG + " not initialized");
            return;
        }

        // The same "parameter" JSON that initialize reads for appID must carry placementID for
        // loads.
        String jsonStr = serverParameters.getString("parameter");
        if (jsonStr == null || jsonStr.isEmpty()) {

            notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                    1, TAG + MISSED_CUSTOM_PARAMETER);
            Log.e(TAG, TAG + MISSED_CUSTOM_PARAMETER);

            return;
        } else {
            String dioPlacementId;
            JSONObject json;
            try {
                json = new JSONObject(jsonStr);
                // getString throws JSONException when the key is absent, so a missing placementID
                // gets the same missed-parameter error as malformed JSON.
                dioPlacementId = json.getString("placementID");
            } catch (JSONException e) {
                notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                        1, TAG + MISSED_CUSTOM_PARAMETER);
                Log.e(TAG, TAG + MISSED_CUSTOM_PARAMETER);
                return;
            }

            Placement placement;
            try {
                // Any exception from the lookup is reported as an unknown placement ID, with error
                // code 1.
                placement = Controller.getInstance().getPlacement(dioPlacementId);
            } catch (Exception e) {
                notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                        1, TAG + NO_PLACEMENT_WITH_ID + dioPlacementId);
                Log.e(TAG, TAG + NO_PLACEMENT_WITH_ID + dioPlacementId);
                return;
            }

            AdUnitType adUnitType = placement.getType();
            // Checks that the placement type matches the entry point. For example, loadBannerAd on
            // an INTERSTITIAL placement finds a null interstitial callback, so the banner callback
            // fails with code 1. Without this check, onAdReceived would later call onSuccess on a
            // null callback.
            boolean missingCallback = adUnitType == AdUnitType.INTERSTITIAL
                    ? dioAdCallbackInterstitialAd == null
                    : dioAdCallbackBannerAd == null;
            if (missingCallback) {
                notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                        1, TAG + FAILED_TO_LOAD_AD_FOR_PLACEMENT_ID + dioPlacementId);
                Log.e(TAG, TAG + FAILED_TO_LOAD_AD_FOR_PLACEMENT_ID + dioPlacementId);
                return;
            }

            // Interscroller flags must be applied before the request is made, so the container
            // created later picks them up.
            if (adUnitType == AdUnitType.INTERSCROLLER) {
                InterscrollerPlacement interscrollerPlacement = (InterscrollerPlacement) placement;
                setupInterscroller(json, interscrollerPlacement);
            }

            if (adUnitType == AdUnitType.INLINE) {
                InlinePlacement inlinePlacement = (InlinePlacement) placement;
                // An inline placement keeps its interscroller settings on a sub-placement, so the
                // JSON flags go there rather than to the inline placement itself.
                InterscrollerPlacement interscrollerPlacement =
                        (InterscrollerPlacement) inlinePlacement.getSubPlacement(AdUnitType.INTERSCROLLER);
                setupInterscroller(json, interscrollerPlacement);
            }

            AdRequest localAdRequest = null;
            // An optional serialized request in the mediation extras is rebuilt with the GAM
            // platform and registered on the placement. Any exception while parsing or registering
            // is swallowed, which leaves localAdRequest null and falls through to a fresh request.
            String dioAdRequestStr = mediationExtras.getString(DIO_AD_REQUEST);
            if (dioAdRequestStr != null && !dioAdRequestStr.isEmpty()) {
                try {
                    AdRequest remoteAdRequest =
                            new AdRequest(dioPlacementId, dioAdRequestStr);
                    localAdRequest = new AdRequestBuilder(remoteAdRequest)
                            .setMediationPlatform(MediationPlatform.GAM).build();
                    placement.addAdRequest(localAdRequest);
                } catch (Exception ignored) {
                }
            }

            // Runs when there are no extras, when the extras are empty, or when the remote request
            // failed to build.
            if (localAdRequest == null) {
                AdRequestBuilder localAdRequestBuilder = placement.newAdRequestBuilder();
                localAdRequest = localAdRequestBuilder.setMediationPlatform(MediationPlatform.GAM).build();
            }

            // The anonymous listener below can only capture effectively final locals, and
            // localAdRequest is reassigned above.
            final AdRequest finalAdRequest = localAdRequest;


            AdRequestListener adRequestListener = new AdRequestListener() {

                @Override
                public void onAdReceived(Ad ad) {
                    // Created before the switch so that every binding branch and the final banner
                    // onSuccess share the same view instance.
                    RelativeLayout adView = InlineContainer.getAdView(context);

                    switch (adUnitType) {
                        case INTERSTITIAL: {

                            MediationInterstitialAdCallback adCallback =
                                    dioAdCallbackInterstitialAd.onSuccess(ad::showAd);
                            setAdEventListener(ad, adCallback);
                            break;
                        }
                        case BANNER:
                            BannerPlacement bannerPlacement = (BannerPlacement) placement;
                            // Containers are looked up by request ID, so this binds the ad tied to
                            // finalAdRequest, not any other request on the placement.
                            bannerPlacement.getContainer(finalAdRequest.getId()).bindTo(adView);
                            break;
                        case MEDIUMRECTANGLE:
                            MediumRectanglePlacement mediumRectanglePlacement =
                                    (MediumRectanglePlacement) placement;
                            mediumRectanglePlacement.getContainer(finalAdRequest.getId()).bindTo(adView);
                            break;
                        case INFEED:
                            InfeedPlacement infeedPlacement = (InfeedPlacement) placement;
                            infeedPlacement.getContainer(finalAdRequest.getId()).bindTo(adView);
                            break;
                        case INTERSCROLLER:
                            // from admob
                            int interscrollerOffset = mediationExtras.getInt("interscrollerOffset");
                            int interscrollerHeight = mediationExtras.getInt("interscrollerHeight");
                            // The placement ID must be numeric text for this view ID, and this
                            // parse runs outside the try below.
                            adView.setId(Integer.parseInt(placement.getId()));
                            InterscrollerPlacement interscrollerPlacement = (InterscrollerPlacement) placement;
                            InterscrollerContainer interscrollerContainer =
                                    interscrollerPlacement.getContainer(finalAdRequest.getId());
                            try {
                                // Bundle.getInt returns 0 for a missing key, so 0 means "keep the
                                // container default". An explicit 0 can never be applied.
                                if (interscrollerOffset != 0) {
                                    interscrollerContainer.setInterscrollerOffset(interscrollerOffset);
                                }

                                if (interscrollerHeight != 0) {
                                    interscrollerContainer.setInterscrollerHeight(interscrollerHeight);
                                }

                                interscrollerContainer.bindTo(adView);

                            } catch (Exception e) {
                                // An interscroller setup failure after the ad arrived is reported
                                // as a load failure with code 3. The return skips the banner
                                // onSuccess below, so the callback is never told both outcomes.
                                notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                                        3, TAG + FAILED_TO_LOAD_AD_FOR_PLACEMENT_ID + placement.getId());
                                return;
                            }

                            break;
                        case INLINE:
                            InlinePlacement inlinePlacement = (InlinePlacement) placement;
                            inlinePlacement.getContainer(finalAdRequest.getId()).bindTo(adView);

                            break;
                        default:
                            break;
                    }

                    // The default branch also reaches this point, so an unhandled type reports
                    // success with an empty view.
                    if (adUnitType != AdUnitType.INTERSTITIAL) {
                        MediationBannerAdCallback adCallback =
                                dioAdCallbackBannerAd.onSuccess(() -> adView);
                        setAdEventListener(ad, adCallback);
                    }
                }

                @Override
                public void onNoAds(DIOError error) {
                    notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                            3, TAG + ": no ads for placement ID: " + placement.getId());
                }

                @Override
                public void onFailedToLoad(DIOError error) {
                    notifyError(dioAdCallbackBannerAd, dioAdCallbackInterstitialAd,
                            3, TAG + FAILED_TO_LOAD_AD_FOR_PLACEMENT_ID + placement.getId());
                }
            };

            // The listener is attached before requestAd so that no result can arrive without a
            // receiver.
            finalAdRequest.setAdRequestListener(adRequestListener);
            finalAdRequest.requestAd();
        }
    }

    /**
     * Only false values are pushed, and absent keys default to true and leave the placement
     * untouched. For example, {"placementID":"7","showHeader":false} calls only
     * setShowHeader(false). A later true therefore never undoes an earlier false on the same
     * placement.
     */
    static private void setupInterscroller(JSONObject json,
                                           InterscrollerPlacement interscrollerPlacement) {
        boolean isReveal = json.optBoolean("isReveal", true);
        boolean showHeader = json.optBoolean("showHeader", true);
        boolean showTapHint = json.optBoolean("showTapHint", true);

        if (!isReveal) {
            interscrollerPlacement.setReveal(false);
        }

        if (!showHeader) {
            interscrollerPlacement.setShowHeader(false);
        }

        if (!showTapHint) {
            interscrollerPlacement.setShowTapHint(false);
        }
    }

    /**
     * Each non-null callback gets its own AdError built from the code, message and DOMAIN. With
     * the two shown callers, exactly one callback is notified.
     */
    private void notifyError(MediationAdLoadCallback<MediationBannerAd,
            MediationBannerAdCallback> callbackBannerAd,
                             MediationAdLoadCallback<MediationInterstitialAd,
                                     MediationInterstitialAdCallback> callbackInterstitialAd,
                             int code,
                             String msg) {
        if (callbackBannerAd != null) {
            callbackBannerAd.onFailure(new AdError(code, msg, DOMAIN));
        }

        if (callbackInterstitialAd != null) {
            callbackInterstitialAd.onFailure(new AdError(code, msg, DOMAIN));
        }
    }

    /**
     * Maps SDK ad events onto the mediation callback. Being shown counts as both opened and an
     * impression, and completion is ignored. A failed show closes only interstitials, so the
     * mediation SDK sees the interstitial dismissed.
     */
    private void setAdEventListener(Ad ad, MediationAdCallback adCallback) {
        ad.setEventListener(new AdEventListener() {

            @Override
            public void onShown(Ad ad) {
                adCallback.onAdOpened();
                adCallback.reportAdImpression();
            }

            @Override
            public void onAdCompleted(Ad ad) {
            }

            @Override
            public void onFailedToShow(Ad ad, DIOError error) {
                if (ad.getAdUnitType() == AdUnitType.INTERSTITIAL) {
                    adCallback.onAdClosed();
                }

            }

            @Override
            public void onClicked(Ad ad) {
                adCallback.reportAdClicked();
            }

            @Override
            public void onClosed(Ad ad) {
                adCallback.onAdClosed();
            }
        });
    }

    /**
     * If Controller is already initialized, succeeds at once without reading any configuration, so
     * a changed appID has no effect after the first successful init.
     */
    @Override
    public void initialize(@NonNull Context context,
                           @NonNull InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> list) {

        if (Controller.getInstance().isInitialized()) {
            initializationCompleteCallback.onInitializationSucceeded();
            return;
        }

        // Only the first configuration is read, and an empty list throws IndexOutOfBoundsException
        // here.
        Bundle serverParameters = list.get(0).getServerParameters();
        String jsonStr = serverParameters.getString("parameter");
        String dioAppId;
        if (jsonStr == null || jsonStr.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(TAG + MISSED_CUSTOM_PARAMETER);
            Log.e(TAG, TAG + MISSED_CUSTOM_PARAMETER);
            return;
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // A missing appID throws JSONException and is reported with the same
                // missed-parameter message as a missing or malformed parameter.
                dioAppId = json.getString("appID");
            } catch (JSONException e) {
                initializationCompleteCallback.onInitializationFailed(TAG + MISSED_CUSTOM_PARAMETER);
                Log.e(TAG, TAG + MISSED_CUSTOM_PARAMETER);
                return;
            }
        }

        SdkInitListener sdkInitListener = new SdkInitListener() {
            @Override
            public void onInit() {
                initializationCompleteCallback.onInitializationSucceeded();
                Log.i(TAG, TAG + " init success");
            }

            @Override
            public void onInitError(DIOError err) {
                // Falls back to a generic text when the SDK error carries no message.
                String msg = err.getMessage() == null ?
                        "Error init " + TAG : err.getMessage();
                initializationCompleteCallback.onInitializationFailed(msg);
                Log.e(TAG, TAG + " init error");
            }
        };

        // The outcome is reported only through the listener's onInit or onInitError, not by this
        // method returning.
        Controller.getInstance().init(context, dioAppId, sdkInitListener);
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // Returns the same parsed value as getVersionInfo, so the adapter and SDK versions always
        // match.
        return formatVersion();
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return formatVersion();
    }

    @Override
    public void loadBannerAd(@NonNull MediationBannerAdConfiguration adConfiguration,
                             @NonNull MediationAdLoadCallback<MediationBannerAd,
                                     MediationBannerAdCallback> callback) {

        Context context = adConfiguration.getContext();
        Bundle serverParameters = adConfiguration.getServerParameters();
        Bundle mediationExtras = adConfiguration.getMediationExtras();
        // The null interstitial callback marks this as a banner-style load for the type check in
        // loadDIOAd.
        loadDIOAd(context, serverParameters, mediationExtras,
                callback, null);
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration adConfiguration,
                                   @NonNull MediationAdLoadCallback<MediationInterstitialAd,
                                           MediationInterstitialAdCallback> callback) {

        Context context = adConfiguration.getContext();
        Bundle serverParameters = adConfiguration.getServerParameters();
        Bundle mediationExtras = adConfiguration.getMediationExtras();
        // The null banner callback makes loadDIOAd accept only INTERSTITIAL placements; any other
        // type fails with code 1.
        loadDIOAd(context, serverParameters, mediationExtras,
                null, callback);
    }


}
