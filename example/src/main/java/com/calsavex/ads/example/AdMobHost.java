package com.calsavex.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calsavex.ads.adapters.googleads.DisplayIOCustomEvent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import java.util.Collections;
import java.util.function.Consumer;

/**
 * The Google Mobile Ads SDK's part, played by the example: it starts the custom event adapter with
 * the app id, loads a banner and an interstitial through it for placements of the server, puts the
 * banner's view into a host view and shows the interstitial with the ad it got back.
 */
public class AdMobHost {
    private final Activity activity;
    private final ViewGroup list;
    private final Consumer<String> print;
    private final DisplayIOCustomEvent adapter = new DisplayIOCustomEvent();

    public AdMobHost(Activity activity, ViewGroup list, Consumer<String> print) {
        this.activity = activity;
        this.list = list;
        this.print = print;
    }

    /** Starts the adapter, then loads the banner and the interstitial. */
    public void start(String appId, String bannerId, String interstitialId) {
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                print.accept("admob onInitializationSucceeded");
                loadBanner(bannerId);
                loadInterstitial(interstitialId);
            }

            @Override
            public void onInitializationFailed(String errorMessage) {
                print.accept("admob onInitializationFailed " + errorMessage);
            }
        }, Collections.singletonList(new MediationConfiguration(parameter("appID", appId))));
    }

    public void loadBanner(String placementId) {
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, parameter("placementID", placementId), new Bundle()),
                new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                    @Override
                    public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                        print.accept("admob banner onSuccess " + placementId);
                        FrameLayout item = new FrameLayout(activity);
                        list.addView(item);
                        item.addView(ad.getView());
                        return new Callback("banner " + placementId);
                    }

                    @Override
                    public void onFailure(AdError error) {
                        print.accept("admob banner onFailure " + placementId + " " + error.getCode() + " " + error.getMessage());
                    }
                });
    }

    public void loadInterstitial(String placementId) {
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("placementID", placementId), new Bundle()),
                new MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>() {
                    @Override
                    public MediationInterstitialAdCallback onSuccess(MediationInterstitialAd ad) {
                        print.accept("admob interstitial onSuccess " + placementId);
                        // Shown once the adapter has its callback back.
                        new Handler(Looper.getMainLooper()).post(() -> ad.showAd(activity));
                        return new Callback("interstitial " + placementId);
                    }

                    @Override
                    public void onFailure(AdError error) {
                        print.accept("admob interstitial onFailure " + placementId + " " + error.getCode() + " " + error.getMessage());
                    }
                });
    }

    /** The custom event's server parameter: a JSON object with one key. */
    private static Bundle parameter(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", "{\"" + key + "\":\"" + value + "\"}");
        return bundle;
    }

    private class Callback implements MediationBannerAdCallback, MediationInterstitialAdCallback {
        private final String ad;

        Callback(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdOpened() {
            print.accept("admob " + ad + " onAdOpened");
        }

        @Override
        public void onAdClosed() {
            print.accept("admob " + ad + " onAdClosed");
        }

        @Override
        public void reportAdImpression() {
            print.accept("admob " + ad + " reportAdImpression");
        }

        @Override
        public void reportAdClicked() {
            print.accept("admob " + ad + " reportAdClicked");
        }
    }
}
