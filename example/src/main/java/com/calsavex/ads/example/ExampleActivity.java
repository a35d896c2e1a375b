package com.calsavex.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.InlinePlacementInterface;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;

import java.util.ArrayList;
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
    /** Every SDK callback, in order, as printed. */
    public final List<String> events = new ArrayList<>();
    public final Map<String, Ad> ads = new TreeMap<>();
    public LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);

        Controller.uri = serverUrl;
        Controller.getInstance().init(this, APP_ID, new SdkInitListener() {
            @Override
            public void onInit() {
                print("onInit placements=" + new TreeMap<>(Controller.getInstance().placements).keySet());
                for (Placement placement : new TreeMap<>(Controller.getInstance().placements).values()) {
                    request(placement);
                }
            }

            @Override
            public void onInitError(DIOError reason) {
                print("onInitError " + reason.getErrorCode() + " " + reason.getMessage());
            }
        });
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
    }

    private void show(Placement placement, Ad ad) {
        if (placement instanceof InlinePlacementInterface) {
            FrameLayout item = new FrameLayout(this);
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((InlinePlacementInterface) placement).getContainer(ad.getRequestId()).bindTo(item);
        } else if (ad instanceof InRing) {
            ((InRing) ad).play();
        } else {
            ad.showAd(this);
        }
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
        }

        @Override
        public void onFailedToShow(Ad ad, DIOError error) {
            print("onFailedToShow " + placementId + " " + error.getMessage());
        }

        @Override
        public void onClicked(Ad ad) {
            print("onClicked " + placementId);
        }

        @Override
        public void onClosed(Ad ad) {
            print("onClosed " + placementId);
        }

        @Override
        public void onSoundToggle(boolean enabled) {
            print("onSoundToggle " + placementId + " " + enabled);
        }
    }
}
