package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.calsavex.ads.adapters.mopub.InfeedAdapter;
import com.calsavex.ads.adapters.mopub.RewardedVideoAdapter;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.server.AdServerStandIn;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubHost;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MoPub adapters, called as the example's MoPub host calls them, after the app's init. */
@RunWith(RobolectricTestRunner.class)
public class MoPubAdapterTest {
    private AdServerStandIn server;
    private LinearLayout list;
    private MoPubHost host;
    private final List<String> printed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
        server = AdServerStandIn.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LinearLayout(activity);
        activity.setContentView(list);
        host = new MoPubHost(activity, list, printed::add);
        SdkTestSupport.init(activity, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        host.loadInterstitial("2004");
        assertTrue(runUntil(() -> printed.contains("mopub interstitial onInterstitialDismissed 2004"), 10000));
        assertEquals(List.of("mopub interstitial onInterstitialLoaded 2004", "mopub interstitial onInterstitialShown 2004",
                "mopub interstitial onInterstitialClicked 2004", "mopub interstitial onInterstitialDismissed 2004"), printed);
    }

    @Test
    public void rewardedVideoReportsItsRewardOnCompletion() throws Exception {
        host.loadRewardedVideo("1009");
        assertTrue(runUntil(() -> printed.stream().anyMatch(e -> e.startsWith("mopub rewarded completed")), 30000));
        // The reward the adapter reports has no label and amount 0.
        assertEquals(List.of("mopub rewarded loadSuccess 1009", "mopub rewarded started 1009", "mopub rewarded completed 1009  0"), printed);
    }

    @Test
    public void infeedAdapterReturnsABannerView() throws Exception {
        host.loadBanner("2002");
        assertTrue(runUntil(() -> printed.contains("mopub banner onBannerImpression 2002"), 10000));
        assertEquals(List.of("mopub banner onBannerLoaded 2002", "mopub banner onBannerImpression 2002"), printed);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void anUnknownPlacementIsAConfigurationError() throws Exception {
        host.loadInterstitial("9999");
        host.loadBanner("9999");
        runUntil(() -> false, 300);
        assertEquals(List.of("mopub interstitial onInterstitialFailed 9999 ADAPTER_CONFIGURATION_ERROR",
                "mopub banner onBannerFailed 9999 ADAPTER_CONFIGURATION_ERROR"), printed);
    }

    @Test
    public void aLoadWhileTheSdkIsStillInitialisingIsAConfigurationError() throws Exception {
        // A new app start: MoPub loads the banner at once, before the SDK's init has answered.
        ExampleApp.resetSdk();
        Controller.getInstance().init(list.getContext(), "test-app");
        host.loadBanner("2002");
        assertTrue(runUntil(() -> Controller.getInstance().isInitialized(), 10000));
        assertEquals(List.of("mopub banner onBannerFailed 2002 ADAPTER_CONFIGURATION_ERROR"), printed);
    }

    @Test
    public void anInfeedBannerCanBeInvalidatedBeforeItsAdArrives() throws Exception {
        // MoPub drops the banner while the adapter's request is still out.
        new InfeedAdapter() {
            {
                loadBanner(list.getContext(), new CustomEventBanner.CustomEventBannerListener() {
                    @Override
                    public void onBannerLoaded(View bannerView) {
                    }

                    @Override
                    public void onBannerFailed(MoPubErrorCode errorCode) {
                    }

                    @Override
                    public void onBannerImpression() {
                    }

                    @Override
                    public void onBannerClicked() {
                    }
                }, new HashMap<>(), Map.of("placementid", "2002"));
                onInvalidate();
            }
        };
    }

    @Test
    public void aRewardedVideoIsNoLongerReadyOnceShownAndClosed() throws Exception {
        // MoPub's part as the host plays it, with a look at isReady when the "closed" report arrives.
        new RewardedVideoAdapter() {
            {
                MoPubRewardedVideoManager.listener = event -> {
                    printed.add(event);
                    if (event.startsWith("loadSuccess")) {
                        new Handler(Looper.getMainLooper()).post(this::show);
                    } else if (event.startsWith("closed")) {
                        printed.add("isReady " + isReady());
                        onInvalidate();
                    }
                };
                loadWithSdkInitialized((Activity) list.getContext(), new HashMap<>(), Map.of("placementid", "1009"));
            }
        };
        assertTrue(printed.toString(), runUntil(() -> printed.contains("closed 1009"), 30000));
        assertEquals("isReady false", printed.get(printed.size() - 1));
    }
}
