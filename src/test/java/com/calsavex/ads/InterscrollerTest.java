package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.example.InterscrollerHosts;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.InterscrollerPlacement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.server.AdServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14 interscroller HTML in a feed (reveal, header, exposure; web page host; dwell), J15 interscroller video. */
@RunWith(RobolectricTestRunner.class)
public class InterscrollerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();
    private ScrollView scroll;
    private LinearLayout list;

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
        server = AdServerStandIn.start(0);
        Controller.uri = server.url();
        Controller.getInstance().init(app, "test-app", new SdkInitListener() {
            @Override
            public void onInit() {
                events.add("init");
            }

            @Override
            public void onInitError(DIOError reason) {
                events.add("initError");
            }
        });
        assertTrue(runUntil(() -> events.contains("init"), 10000));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(host);
        scroll.addView(list);
        host.setContentView(scroll);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Ad request(String placementId) throws Exception {
        List<Ad> received = new ArrayList<>();
        AdRequest request = Controller.getInstance().getPlacement(placementId).newAdRequest();
        request.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(Ad ad) {
                ad.setEventListener(new Events());
                received.add(ad);
            }

            @Override
            public void onNoAds(DIOError error) {
                events.add("noAds");
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                events.add("failedToLoad");
            }
        });
        request.requestAd();
        assertTrue(runUntil(() -> !received.isEmpty(), 10000));
        return received.get(0);
    }

    private RecyclerView feed(String placementId, int offset) throws Exception {
        Ad ad = request(placementId);
        RecyclerView feed = InterscrollerHosts.feed(list.getContext(),
                (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId), ad.getRequestId(), 400, offset);
        list.addView(feed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        return feed;
    }

    @Test
    public void htmlFeed() throws Exception {
        RecyclerView feed = feed("1005", 0);
        runUntil(() -> false, 1000);
        dump(feed, "");
        System.out.println("events " + events);
        for (int i = 0; i < 5; i++) {
            feed.scrollBy(0, 60);
            runUntil(() -> false, 300);
            View row = feed.getLayoutManager().findViewByPosition(InterscrollerHosts.FEED_AD_POSITION);
            System.out.println("row " + (row == null ? null : row.getTop()));
            if (row != null) dump(row, "  ");
        }
        System.out.println("events " + events);
    }

    @Test
    public void dwellFeed() throws Exception {
        RecyclerView feed = feed("1013", 0);
        runUntil(() -> false, 1000);
        for (int i = 0; i < 8; i++) {
            feed.scrollBy(0, 60);
            runUntil(() -> false, 300);
            View row = feed.getLayoutManager().findViewByPosition(InterscrollerHosts.FEED_AD_POSITION);
            System.out.println("row " + (row == null ? null : row.getTop()) + " " + System.currentTimeMillis());
            if (row != null) dump(row, "  ");
        }
        runUntil(() -> false, 2500);
        View row = feed.getLayoutManager().findViewByPosition(InterscrollerHosts.FEED_AD_POSITION);
        dump(row, "  ");
        feed.scrollBy(0, 60);
        runUntil(() -> false, 300);
        dump(row, "  ");
        System.out.println("events " + events);
    }

    @Test
    public void videoPage() throws Exception {
        Ad ad = request("1006");
        android.webkit.WebView page = InterscrollerHosts.page(list.getContext(),
                (InterscrollerPlacement) Controller.getInstance().getPlacement("1006"), ad.getRequestId());
        list.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        runUntil(() -> false, 1000);
        dump(page, "");
        for (int i = 0; i < 6; i++) {
            page.scrollTo(0, page.getScrollY() + 150);
            runUntil(() -> false, 300);
            System.out.println("scroll " + page.getScrollY());
            dump(page, "  ");
        }
        System.out.println("events " + events);
    }

    @Test
    public void probe() throws Exception {
        android.webkit.WebView page = new android.webkit.WebView(list.getContext());
        int[] n = {0};
        page.getViewTreeObserver().addOnScrollChangedListener(() -> n[0]++);
        list.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        runUntil(() -> false, 300);
        System.out.println("probe " + page.getWidth() + "x" + page.getHeight() + " measured " + page.getMeasuredWidth());
        try {
            page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            System.out.println("probe measured " + page.getMeasuredWidth() + "x" + page.getMeasuredHeight());
        } catch (Throwable t) { System.out.println("probe " + t); }
        page.scrollTo(0, 100);
        runUntil(() -> false, 300);
        System.out.println("probe scroll events " + n[0]);
        scroll.scrollTo(0, 50);
        runUntil(() -> false, 300);
        System.out.println("probe scroll events after ScrollView " + n[0]);
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " ty=" + v.getTranslationY() + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private class Events implements AdEventListener {
        @Override
        public void onShown(Ad ad) {
            events.add("onShown");
        }

        @Override
        public void onFailedToShow(Ad ad, DIOError error) {
            events.add("onFailedToShow " + error.getMessage());
        }

        @Override
        public void onClicked(Ad ad) {
            events.add("onClicked");
        }

        @Override
        public void onClosed(Ad ad) {
            events.add("onClosed");
        }

        @Override
        public void onAdStarted(Ad ad) {
            events.add("onAdStarted");
        }

        @Override
        public void onAdCompleted(Ad ad) {
            events.add("onAdCompleted");
        }

        @Override
        public void onSoundToggle(boolean enabled) {
            events.add("onSoundToggle " + enabled);
        }
    }
}
