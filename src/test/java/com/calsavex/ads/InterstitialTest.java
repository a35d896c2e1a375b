package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.closeButton;
import static com.calsavex.ads.example.ExampleApp.launched;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static com.calsavex.ads.example.ExampleApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.SdkTestSupport.Events;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.server.AdServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTML interstitial and the full-screen path (close button, back, orientation, lock, a single onFailedToShow). */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private AdServerStandIn server;
    private Activity host;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An ad received for the placement, with its callbacks recorded as "onShown 1" etc. (n = the nth ad). */
    private Ad request(String placementId) throws Exception {
        long name = events.stream().filter(e -> e.startsWith("onAdReceived")).count() + 1;
        return SdkTestSupport.request(placementId, new Events(events, " " + name));
    }

    @Test
    public void htmlInterstitialShowsFullScreenAndClosesWithItsButton() throws Exception {
        Ad ad = request("1007");
        ad.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 1"), 5000));
        DioInterstitialActivity activity = launched(DioInterstitialActivity.class).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(((HtmlAd) ad).container.getLayout(), content.getChildAt(0));
        assertTrue(((HtmlAd) ad).getCurrentWebView().isAttachedToWindow());

        // The X is hidden and back is refused while the countdown (xButtonCountdown, 5 s) runs.
        View close = closeButton(ad);
        assertEquals(View.GONE, close.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(runUntil(close::isShown, 4000));
        assertTrue(runUntil(close::isShown, 2000));

        tap(close);
        assertTrue(runUntil(() -> events.contains("onClosed 1"), 2000));
        assertTrue(activity.isDestroyed());
        assertTrue(Controller.getInstance().obtainInterstitialLock());
        Controller.getInstance().freeInterstitialLock();
    }

    @Test
    public void closeButtonFollowsTheAdsSettings() throws Exception {
        // A server whose interstitial asks for a 1 s countdown and a half-transparent 30 dp X at
        // the bottom right.
        Path data = SdkTestSupport.data(copy -> {
            Path file = copy.resolve("ads").resolve("1007.json");
            JSONObject bid = new JSONObject(Files.readString(file));
            bid.getJSONObject("ext").getJSONObject("dio").put("xButtonCountdown", 1).put("xButtonLocation", "bottom_right")
                    .put("xButtonClickAreaSize", 30).put("xButtonTransparency", 50);
            Files.writeString(file, bid.toString());
        });
        server.stop();
        server = SdkTestSupport.serve(data);
        Controller.uri = server.url();

        Ad ad = request("1007");
        ad.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 1"), 5000));
        View close = closeButton(ad);
        assertTrue(runUntil(close::isShown, 1500));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        assertEquals(30, params.width);
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(0.5f, close.getAlpha(), 0.001);
    }

    @Test
    public void backClosesOnceTheCountdownHasRun() throws Exception {
        Ad ad = request("1007");
        ad.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 1"), 5000));
        DioInterstitialActivity activity = launched(DioInterstitialActivity.class).get();
        // Pausing stops the countdown: 3 s on screen, 3 s away, 3 s back make only 6 s shown.
        assertFalse(runUntil(() -> closeButton(ad).isShown(), 3000));
        activity.onPause();
        runUntil(() -> false, 3000);
        activity.onResume();
        assertFalse(runUntil(() -> closeButton(ad).isShown(), 1500));
        assertTrue(runUntil(() -> closeButton(ad).isShown(), 2000));

        activity.onBackPressed();
        assertTrue(runUntil(() -> events.contains("onClosed 1"), 2000));
    }

    @Test
    public void theLockShowsOneInterstitialAtATime() throws Exception {
        Ad first = request("1007");
        Ad second = request("1007");
        first.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 1"), 5000));
        second.showAd(host);
        assertTrue(events.contains("onFailedToShow 2 Adlock occupied ignoring showAd()"));

        // The creative closes itself through MRAID; the lock is free again for the second ad.
        ExampleApp.bridge(first).close();
        assertTrue(runUntil(() -> events.contains("onClosed 1"), 2000));
        second.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 2"), 5000));
    }

    @Test
    public void orientationChangesReachTheCreative() throws Exception {
        Ad ad = request("1007");
        ad.showAd(host);
        assertTrue(runUntil(() -> events.contains("onShown 1"), 5000));
        runUntil(() -> false, 300);

        String script = shadowOf(((HtmlAd) ad).getCurrentWebView()).getLastEvaluatedJavascript();
        RuntimeEnvironment.setQualifiers("+land");
        launched(DioInterstitialActivity.class).configurationChange();
        assertTrue(runUntil(() -> !script.equals(shadowOf(((HtmlAd) ad).getCurrentWebView()).getLastEvaluatedJavascript()), 2000));
        String exposure = shadowOf(((HtmlAd) ad).getCurrentWebView()).getLastEvaluatedJavascript();
        // The layout pass after the change reports the layout's new bounds (no visibilityMark).
        assertTrue(exposure, exposure.contains("\"exposureChange\"") && !exposure.contains("visibilityMark"));
        JSONArray args = new JSONArray(exposure.substring(exposure.indexOf(",[") + 1, exposure.lastIndexOf(")")));
        assertTrue(exposure, args.getJSONObject(1).getInt("width") > args.getJSONObject(1).getInt("height"));
    }

    @Test
    public void aViewThatCannotBeBuiltIsReportedOnce() throws Exception {
        Ad ad = request("1007");
        Context context = RuntimeEnvironment.getApplication();
        ((HtmlAd) ad).container = new Container(context, (HtmlAd) ad) {
            @Override
            public RelativeLayout getLayout() {
                return null;
            }
        };
        ad.showAd(host);
        assertEquals(1, events.stream().filter(e -> e.startsWith("onFailedToShow 1")).count());
        assertTrue(Controller.getInstance().obtainInterstitialLock());
    }

    @Test
    public void dioActivityRunsFullScreenAndHidesTheBarsInLandscape() {
        org.robolectric.android.controller.ActivityController<DioActivity> controller =
                Robolectric.buildActivity(DioActivity.class).setup();
        DioActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
