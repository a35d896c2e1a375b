/*
 * Turns a mediation payload into a Facebook Audience Network ad and reports its lifecycle back
 * through the mediation listeners. createAdView reads the placement id, bid markup, ad unit type
 * and media type from the JSON. It then either loads a native ad, rendered on load into one of the
 * adapter's own layouts or the SDK's banner template, or loads a standard AdView.
 * createInterstitial follows the same read, validate and load path for interstitials, and hands
 * back a way to show the ad instead of a view. SDK load errors from every listener funnel through
 * reportAdLoadError, and setup exceptions become ErrorMisc.
 */
package com.calsavex.ads.facebookadapter;

import android.content.Context;
import android.view.View;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.mediation.BaseMediatedAdListener;
import com.calsavex.ads.mediation.MediatedAdProvider;
import com.calsavex.ads.mediation.MediatedAdType;
import com.calsavex.ads.mediation.MediatedAdViewListener;
import com.calsavex.ads.mediation.MediatedInterstitialAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import java.util.Locale;

import org.json.JSONObject;

public class FacebookAdProvider extends MediatedAdProvider {
    /**
     * Message used when a load fails without a usable SDK message, and when a native load callback
     * reports a different ad object.
     */
    public static final String ERROR_LOADING_AD = "Error loading ad";

    /**
     * Initializes the Audience Network SDK in the constructor, before any ad can be requested
     * through this provider.
     */
    public FacebookAdProvider(Context context) {
        AudienceNetworkAds.initialize(context);
    }

    /**
     * Every outcome, including a bad payload, goes to listener rather than being thrown; the load
     * result normally arrives later through the SDK listener callbacks.
     */
    @Override
    public void createAdView(Context context, JSONObject adPayload, MediatedAdViewListener listener) {
        try {
            // optString yields an empty string for a missing key, so a payload without tagid or
            // markup still reaches the SDK calls below.
            String placementId = adPayload.optString("tagid");
            String bid = adPayload.optString("markup");

            // Upper-cased with Locale.US so the lookup matches enum constant names whatever the
            // device locale; a missing key falls back to "notype", and any name with no matching
            // constant makes valueOf throw IllegalArgumentException, which the catch below reports
            // as ErrorMisc.
            AdUnitType adUnitType = AdUnitType.valueOf(
                    adPayload
                            .optString("adUnitType", "notype")
                            .toUpperCase(Locale.US)
            );
            MediatedAdType mediatedAdType = MediatedAdType.fromValue(adPayload.optInt("mtype"));

            // Rejected before any SDK object is created, so nothing is loaded for an unsuitable
            // unit type.
            if(!adUnitType.isInlineType()) {
                listener.onError(new DIOError(DioErrorCode.ErrorMisc, new Error("Trying to load non inline ad as inline")));
                return;
            }

            // Banner units use the compact NativeBannerAd and every other inline unit uses a full
            // NativeAd, which the NativeAd casts in onAdLoaded rely on.
            if(mediatedAdType == MediatedAdType.NATIVE) {
                NativeAdBase nativeAd;
                if (adUnitType == AdUnitType.BANNER) {
                    nativeAd = new NativeBannerAd(context, placementId);
                } else {
                    nativeAd = new NativeAd(context, placementId);
                }
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        reportAdLoadError(adError, listener);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Guards against a callback for some other ad object; the casts below
                        // assume ad is the instance created above.
                        if(nativeAd != ad) {
                            listener.onError(new DIOError(DioErrorCode.ErrorMisc, new Error(ERROR_LOADING_AD)));
                            return;
                        }

                        View adView;
                        // INFEED and MEDIUMRECTANGLE share the in-feed layout, INTERSCROLLER gets
                        // its own tall layout, and BANNER is drawn by the SDK's 50 dp banner
                        // template; any other inline type fails here, after the ad has already
                        // loaded.
                        switch (adUnitType) {
                            case INFEED:
                            case MEDIUMRECTANGLE:
                                adView = new NativeInfeedView(context, (NativeAd) ad);
                                break;
                            case INTERSCROLLER:
                                adView = new NativeInterscrollerView(context, (NativeAd) ad);
                                break;
                            case BANNER:
                                // Fully qualified because the adapter's own NativeAdViewAttributes
                                // class in this package has the same simple name; the unqualified
                                // references below read colours from the adapter class.
                                com.facebook.ads.NativeAdViewAttributes viewAttributes = new com.facebook.ads.NativeAdViewAttributes(context);
                                viewAttributes.setButtonColor(NativeAdViewAttributes.BUTTON_COLOR);
                                viewAttributes.setButtonBorderColor(NativeAdViewAttributes.BUTTON_COLOR);
                                viewAttributes.setButtonTextColor(NativeAdViewAttributes.BUTTON_TEXT_COLOR);
                                adView = NativeBannerAdView.render(
                                        context,
                                        (NativeBannerAd) nativeAd,
                                        NativeBannerAdView.Type.HEIGHT_50,
                                        viewAttributes
                                );
                                break;
                            default:
                                listener.onError(
                                        new DIOError(
                                                DioErrorCode.ErrorMisc,
                                                new Error("Unsupported ad unit: " + adUnitType)
                                        )
                                );
                                return;
                        }
                        listener.onAdLoaded(adView);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        listener.onAdImpression();
                    }
                };

                nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .withBid(bid)
                        .build()
                );
            } else {
                // Non-native payloads are served as a standard SDK AdView, and that AdView itself
                // is the view handed to the listener once loaded.
                AdView adView = new AdView(context, placementId, bid);
                AdListener adListener = new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        reportAdLoadError(adError, listener);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        listener.onAdLoaded(adView);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        listener.onAdImpression();
                    }
                };

                adView.loadAd(adView.buildLoadAdConfig()
                        .withAdListener(adListener)
                        .withBid(bid)
                        .build()
                );
            }

        } catch (Exception e) {
            // Covers only code running within this call, such as valueOf or the SDK constructors;
            // callbacks the SDK runs after this method returns are outside this block.
            listener.onError(new DIOError(DioErrorCode.ErrorMisc, e));
        }
    }

    @Override
    public void createInterstitial(Context context, JSONObject adPayload, MediatedInterstitialAdListener listener) {
        try {
            String placementId = adPayload.optString("tagid");
            String bid = adPayload.optString("markup");
            AdUnitType adUnitType = AdUnitType.valueOf(
                    adPayload.optString("adUnitType", "notype")
                            .toUpperCase(Locale.US)
            );

            // Only the INTERSTITIAL unit type is accepted here; inline types must go through
            // createAdView.
            if(adUnitType != AdUnitType.INTERSTITIAL) {
                listener.onError(
                        new DIOError(
                                DioErrorCode.ErrorMisc,
                                new Error("Trying to load non interstitial ad as interstitial")
                        )
                );
                return;
            }

            InterstitialAd interstitialAd = new InterstitialAd(context, placementId);
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    listener.onInterstitialDisplayed();
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    listener.onInterstitialDismissed();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    reportAdLoadError(adError, listener);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Passes a reference to show instead of showing at once, so the ad is
                    // displayed only when that reference is invoked.
                    listener.onAdLoaded(interstitialAd::show);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    listener.onAdClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    listener.onAdImpression();
                }
            };

            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .withBid(bid)
                .build()
            );
        } catch (Exception e) {
            listener.onError(new DIOError(DioErrorCode.ErrorMisc, e));
        }
    }

    /**
     * Any SDK error that carries a message is reported as ErrorNoFill with that message, whatever
     * its real cause; a null error or null message becomes ErrorMisc with ERROR_LOADING_AD. Takes
     * the base listener type so the inline and interstitial paths share it.
     */
    private static void reportAdLoadError(AdError adError, BaseMediatedAdListener listener) {
        if(adError != null && adError.getErrorMessage() != null) {
            listener.onError(new DIOError(DioErrorCode.ErrorNoFill, new Error(adError.getErrorMessage())));
        } else {
            listener.onError(new DIOError(DioErrorCode.ErrorMisc, new Error(ERROR_LOADING_AD)));
        }
    }
}
