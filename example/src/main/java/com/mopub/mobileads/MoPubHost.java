package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calsavex.ads.adapters.mopub.InfeedAdapter;
import com.calsavex.ads.adapters.mopub.InterstitialAdapter;
import com.calsavex.ads.adapters.mopub.RewardedVideoAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The MoPub SDK's part, played by the example (in MoPub's package, as the adapters' methods are
 * protected): it loads an interstitial, a rewarded video and an in-feed banner through the
 * adapters for placements of the server, shows the full-screen ones just after they load (posted:
 * the adapters attach their event listeners after reporting the load) and puts the banner's view
 * into a host view. The app has initialised the SDK before.
 */
public class MoPubHost {
    private final Activity activity;
    private final ViewGroup list;
    private final Consumer<String> print;

    public MoPubHost(Activity activity, ViewGroup list, Consumer<String> print) {
        this.activity = activity;
        this.list = list;
        this.print = print;
    }

    private static Map<String, String> serverExtras(String placementId) {
        return Collections.singletonMap("placementid", placementId);
    }

    public void loadInterstitial(String placementId) {
        CustomEventInterstitial adapter = new InterstitialAdapter();
        adapter.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            @Override
            public void onInterstitialLoaded() {
                print.accept("mopub interstitial onInterstitialLoaded " + placementId);
                new Handler(Looper.getMainLooper()).post(adapter::showInterstitial);
            }

            @Override
            public void onInterstitialFailed(MoPubErrorCode errorCode) {
                print.accept("mopub interstitial onInterstitialFailed " + placementId + " " + errorCode);
            }

            @Override
            public void onInterstitialShown() {
                print.accept("mopub interstitial onInterstitialShown " + placementId);
            }

            @Override
            public void onInterstitialClicked() {
                print.accept("mopub interstitial onInterstitialClicked " + placementId);
            }

            @Override
            public void onInterstitialDismissed() {
                print.accept("mopub interstitial onInterstitialDismissed " + placementId);
                adapter.onInvalidate();
            }
        }, new HashMap<>(), serverExtras(placementId));
    }

    public void loadRewardedVideo(String placementId) {
        CustomEventRewardedAd adapter = new RewardedVideoAdapter();
        MoPubRewardedVideoManager.listener = event -> {
            print.accept("mopub rewarded " + event);
            if (event.startsWith("loadSuccess") && adapter.isReady()) {
                new Handler(Looper.getMainLooper()).post(adapter::show);
            } else if (event.startsWith("closed")) {
                adapter.onInvalidate();
            }
        };
        Map<String, Object> localExtras = new HashMap<>();
        if (adapter.checkAndInitializeSdk(activity, localExtras, serverExtras(placementId))) {
            adapter.loadWithSdkInitialized(activity, localExtras, serverExtras(placementId));
        }
    }

    public void loadBanner(String placementId) {
        CustomEventBanner adapter = new InfeedAdapter();
        adapter.loadBanner(activity, new CustomEventBanner.CustomEventBannerListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
                print.accept("mopub banner onBannerLoaded " + placementId);
                FrameLayout item = new FrameLayout(activity);
                list.addView(item);
                item.addView(bannerView);
            }

            @Override
            public void onBannerFailed(MoPubErrorCode errorCode) {
                print.accept("mopub banner onBannerFailed " + placementId + " " + errorCode);
            }

            @Override
            public void onBannerImpression() {
                print.accept("mopub banner onBannerImpression " + placementId);
            }

            @Override
            public void onBannerClicked() {
                print.accept("mopub banner onBannerClicked " + placementId);
            }
        }, new HashMap<>(), serverExtras(placementId));
    }
}
