package com.calsavex.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.ads.supers.InterstitialAdInterface;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.InlinePlacementInterface;
import com.calsavex.ads.placements.InterscrollerPlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.mopub.mobileads.MoPubHost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The publisher's app: inits the SDK, requests an ad for every placement the server lists and shows
 * each one the way its format is shown (inline ones bound into list item views, full-screen ones
 * with showAd, InRing with play).
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "example-app";
    /** The ad server; the launcher points it at the stand-in. */
    public static String serverUrl;
    /** The in-feed HTML placement, shown across the list's full width. */
    public static final String FULL_WIDTH_PLACEMENT = "1003";
    /** The interscroller placement shown in the app's web page; the others are shown in feeds. */
    public static final String WEB_PAGE_PLACEMENT = "1006";
    /** The headline in-feed video placement, shown in a feed of the app. */
    public static final String HEADLINE_PLACEMENT = "1014";
    /** Every SDK callback, in order, as printed. */
    public final List<String> events = new ArrayList<>();
    public final Map<String, Ad> ads = new TreeMap<>();
    /** The feed or web page each interscroller is shown in, by placement. */
    public final Map<String, View> interscrollerHosts = new TreeMap<>();
    /** The feed the headline in-feed video is shown in. */
    public RecyclerView headlineFeed;
    public LinearLayout list;
    /** Full-screen ads wait here: one is shown at a time, the next after the previous one's onClosed. */
    private final Deque<Ad> fullScreenAds = new ArrayDeque<>();
    private Ad fullScreenAd;
    private MoPubHost moPub;
    private boolean inRingRequestedAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);

        // The consent tool's part: it keeps the user's choices under the IAB keys, which the SDK
        // puts into every ad request (regs, user).
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("IABTCF_TCString", "CQEXAMPLEAAAAAAAAAENBBCgAAAAAAAAAAAAAAAAAAAA")
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABUSPrivacy_String", "1YNN")
                .apply();

        Controller.uri = serverUrl;
        Controller.getInstance().init(this, APP_ID, new SdkInitListener() {
            @Override
            public void onInit() {
                print("onInit placements=" + new TreeMap<>(Controller.getInstance().placements).keySet());
                for (Placement placement : new TreeMap<>(Controller.getInstance().placements).values()) {
                    request(placement);
                }
                // The mediation SDKs in the app load ads of the server through the adapters.
                new AdMobHost(ExampleActivity.this, list, ExampleActivity.this::print).start(APP_ID, "2001", "2004");
                moPub = new MoPubHost(ExampleActivity.this, list, ExampleActivity.this::print);
                moPub.loadBanner("2002");
                moPub.loadInterstitial("2004");
            }

            @Override
            public void onInitError(DIOError reason) {
                print("onInitError " + reason.getErrorCode() + " " + reason.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's video ads pause while the app is away (full-screen ones follow their own screen).
        for (Ad ad : ads.values()) {
            if (!(ad instanceof InterstitialAdInterface)) {
                ad.leave();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Ad ad : ads.values()) {
            if (!(ad instanceof InterstitialAdInterface)) {
                ad.reenter();
            }
        }
    }

    private void request(Placement placement) {
        AdRequest request = placement.newAdRequest();
        request.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(Ad ad) {
                print("onAdReceived " + placement.getId() + " " + ad.getAdUnitType() + " request=" + ad.getRequestId());
                ads.put(placement.getId(), ad);
                ad.setEventListener(new Events(placement.getId()));
                show(placement, ad);
            }

            @Override
            public void onNoAds(DIOError error) {
                print("onNoAds " + placement.getId() + " " + error.getErrorCode());
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                print("onFailedToLoad " + placement.getId() + " " + error.getMessage());
            }
        });
        request.requestAd();
        if (request.getAd() != null) {
            print(placement.getId() + " answered at once, by the ad the SDK prefetched");
        }
    }

    private void show(Placement placement, Ad ad) {
        if (placement instanceof InterscrollerPlacement) {
            // An interscroller takes its host's height: the app's feed or its web page, a screen high.
            int height = ((View) list.getParent()).getHeight();
            View host = placement.getId().equals(WEB_PAGE_PLACEMENT)
                    ? InterscrollerHosts.page(this, (InterscrollerPlacement) placement, ad.getRequestId(), height)
                    : InterscrollerHosts.feed(this, (InterscrollerPlacement) placement, ad.getRequestId(), height, 0);
            list.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            interscrollerHosts.put(placement.getId(), host);
        } else if (placement.getId().equals(HEADLINE_PLACEMENT)) {
            int height = ((View) list.getParent()).getHeight();
            headlineFeed = InterscrollerHosts.feed(this, row -> ((InfeedPlacement) placement).getContainer(ad.getRequestId()).bindTo(row));
            list.addView(headlineFeed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        } else if (placement instanceof InlinePlacementInterface) {
            if (placement.getId().equals(FULL_WIDTH_PLACEMENT)) {
                ((InfeedPlacement) placement).setFullWidth(true);
            }
            FrameLayout item = new FrameLayout(this);
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((InlinePlacementInterface) placement).getContainer(ad.getRequestId()).bindTo(item);
        } else if (ad instanceof InRing) {
            ((InRing) ad).play();
        } else {
            fullScreenAds.add(ad);
            showNextFullScreenAd();
        }
    }

    private void showNextFullScreenAd() {
        if (fullScreenAd == null && !fullScreenAds.isEmpty()) {
            fullScreenAd = fullScreenAds.poll();
            fullScreenAd.showAd(this);
        }
    }

    private void fullScreenAdDone(Ad ad) {
        if (ad == fullScreenAd) {
            fullScreenAd = null;
            showNextFullScreenAd();
        }
    }

    /** No full-screen ad of the app is showing or waiting. */
    public boolean fullScreenAdsDone() {
        return fullScreenAd == null && fullScreenAds.isEmpty();
    }

    /** The app's "watch a video" button: a rewarded video through MoPub. */
    public void watchRewardedVideo() {
        moPub.loadRewardedVideo("1009");
    }

    void print(String line) {
        events.add(line);
        System.out.println("[example] " + line);
    }

    private class Events implements AdEventListener {
        private final String placementId;

        Events(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onShown(Ad ad) {
            print("onShown " + placementId);
        }

        @Override
        public void onAdStarted(Ad ad) {
            print("onAdStarted " + placementId);
        }

        @Override
        public void onAdCompleted(Ad ad) {
            print("onAdCompleted " + placementId);
            if (ad instanceof InRing && !inRingRequestedAgain) {
                // The next call asks for another InRing ad.
                inRingRequestedAgain = true;
                request(Controller.getInstance().placements.get(placementId));
            }
        }

        @Override
        public void onFailedToShow(Ad ad, DIOError error) {
            print("onFailedToShow " + placementId + " " + error.getMessage());
            fullScreenAdDone(ad);
        }

        @Override
        public void onClicked(Ad ad) {
            print("onClicked " + placementId);
        }

        @Override
        public void onClosed(Ad ad) {
            print("onClosed " + placementId);
            fullScreenAdDone(ad);
        }

        @Override
        public void onSoundToggle(boolean enabled) {
            print("onSoundToggle " + placementId + " " + enabled);
        }
    }
}
