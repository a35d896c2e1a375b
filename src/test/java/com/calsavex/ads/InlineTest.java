package com.calsavex.ads;

import static com.calsavex.ads.SdkTestSupport.webView;
import static com.calsavex.ads.example.ExampleApp.bridge;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static com.calsavex.ads.example.ExampleApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calsavex.ads.SdkTestSupport.Events;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.Infeed;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.containers.MediumRectangleContainer;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.InlinePlacementInterface;
import com.calsavex.ads.server.AdServerStandIn;
import com.iab.omid.library.displayio.adsession.AdSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Banner, medium rectangle, in-feed HTML, inline, the MRAID bridge, click-out, close, impression and OM. */
@RunWith(RobolectricTestRunner.class)
public class InlineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();
    private ScrollView scroll;
    private LinearLayout list;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start(app);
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

    /** The placement's ad, bound into a new item of the list (below a spacer of the given height). */
    private Ad bind(String placementId, int spacerHeight) throws Exception {
        Ad ad = SdkTestSupport.request(placementId, new Events(events));
        list.addView(new View(list.getContext()), new LinearLayout.LayoutParams(1, spacerHeight));
        FrameLayout item = new FrameLayout(list.getContext());
        list.addView(item);
        InlineContainer container = ((InlinePlacementInterface) Controller.getInstance().getPlacement(placementId)).getContainer(ad.getRequestId());
        container.bindTo(item);
        events.add(container.getClass().getSimpleName());
        return ad;
    }

    private static boolean isInside(View view, ViewGroup parent) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == parent) {
                return true;
            }
        }
        return false;
    }

    /** The ad is shown with its web view in the list item, in a slot sized w x h (dp = px here). */
    private void assertShownIn(Ad ad, int w, int h) throws Exception {
        assertTrue(runUntil(() -> events.contains("onShown"), 3000));
        ViewGroup item = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        assertTrue(isInside(webView(ad), item));
        assertTrue(webView(ad).isAttachedToWindow());
        View slot = ((Infeed.InfeedHtml) ad).getView();
        assertEquals(w, slot.getLayoutParams().width);
        assertEquals(h, slot.getLayoutParams().height);
    }

    @Test
    public void bannerIsShownInItsHostView() throws Exception {
        Ad ad = bind("1001", 0);
        assertEquals("BannerContainer", events.get(1));
        assertShownIn(ad, 320, 50);
    }

    @Test
    public void mediumRectangleIsShownInItsHostView() throws Exception {
        Ad ad = bind("1002", 0);
        assertEquals("MediumRectangleContainer", events.get(1));
        assertShownIn(ad, 300, 250);
    }

    @Test
    public void aContainerBoundAgainMovesItsAdIntoTheNewHostView() throws Exception {
        for (String placementId : new String[]{"1001", "1002"}) {
            Ad ad = SdkTestSupport.request(placementId, new Events(events));
            InlineContainer container = ((InlinePlacementInterface) Controller.getInstance().getPlacement(placementId)).getContainer(ad.getRequestId());
            FrameLayout first = new FrameLayout(list.getContext());
            FrameLayout second = new FrameLayout(list.getContext());
            list.addView(first);
            list.addView(second);
            // A list rebinds a recycled row: the same container goes into another item view.
            container.bindTo(first);
            container.bindTo(second);
            assertEquals(0, first.getChildCount());
            assertTrue(isInside(webView(ad), second));
        }
    }

    @Test
    public void infeedHtmlSpansTheFullWidth() throws Exception {
        ((InfeedPlacement) Controller.getInstance().getPlacement("1003")).setFullWidth(true);
        Ad ad = bind("1003", 0);
        assertEquals("InfeedContainer", events.get(1));
        // The slot is the screen's width at 300:250, and the 300 dp ad is scaled up to fill it.
        int screen = Controller.getInstance().deviceDescriptor.getPxWidth();
        assertTrue(screen > 0);
        assertShownIn(ad, ViewGroup.LayoutParams.MATCH_PARENT, screen * 250 / 300);
        assertEquals(screen / 300f, ((View) webView(ad).getParent()).getScaleX(), 0.001);
    }

    @Test
    public void inlinePlacementShowsTheReceivedAdsFormat() throws Exception {
        Ad ad = bind("1010", 0);
        assertEquals(MediumRectangleContainer.class.getSimpleName(), events.get(1));
        assertShownIn(ad, 300, 250);
    }

    @Test
    public void impressionWaitsUntilTheAdIsInView() throws Exception {
        Ad ad = bind("1002", 2000);
        // Off screen: loaded and bound, but neither shown nor measured.
        assertFalse(runUntil(() -> events.contains("onShown"), 500));
        assertTrue(beacons().stream().noneMatch(b -> b.contains("/imp?") && !b.contains("metric=")));

        scroll.scrollTo(0, 2000);
        assertTrue(runUntil(() -> events.contains("onShown"), 2000));
        assertTrue(beacons().contains(server.url() + "/imp?msessId=" + ad.getRequestId() + "&p=1002&app=test-app"));
        // The creative hears its exposure; OM measures the web view, and counts the MRC impression after 1 s.
        assertTrue(shadowOf(webView(ad)).getLastEvaluatedJavascript().contains("exposureChange"));
        AdSession session = (AdSession) field(ad, "omAdSession");
        assertTrue(session.started);
        assertSame(webView(ad), session.adView);
        assertTrue(runUntil(() -> (boolean) field(ad, "omImpressed"), 2000));
        assertEquals(1, events.stream().filter("onShown"::equals).count());
    }

    @Test
    public void mraidOpenAndCloseReachTheSdk() throws Exception {
        Ad ad = bind("1010", 0);
        assertTrue(runUntil(() -> events.contains("onShown"), 3000));
        // A page that opens a URL without the user's tap is ignored.
        bridge(ad).open("https://example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("onClicked"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(bridge(ad).isRedirectDisabled());

        tap(webView(ad));
        assertFalse(bridge(ad).isRedirectDisabled());
        bridge(ad).open("https://example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("onClicked"));
        assertTrue(beacons().contains(server.url() + "/click?msessId=" + ad.getRequestId() + "&p=1010&app=test-app"));
        Intent redirect = shadowOf(app).getNextStartedActivity();
        assertEquals(DioVideoInterstitialActivity.class.getName(), redirect.getComponent().getClassName());
        assertEquals("https://example.com", redirect.getStringExtra("clk"));

        bridge(ad).close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hidden", bridge(ad).getState());
        assertFalse(bridge(ad).isViewable());
    }

    /** The user taps the ad and its creative opens the URL; returns the activity intent started. */
    private Intent clickOut() throws Exception {
        Ad ad = bind("1010", 0);
        assertTrue(runUntil(() -> events.contains("onShown"), 3000));
        tap(webView(ad));
        bridge(ad).open("https://example.com");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clickOutGoesThroughTheRedirectActivityWithoutCustomTabs() throws Exception {
        Intent redirect = clickOut();
        assertEquals("redirect", redirect.getStringExtra("cmd"));
        DioVideoInterstitialActivity activity = Robolectric.buildActivity(DioVideoInterstitialActivity.class, redirect).setup().get();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeCollapsesTheSlot() throws Exception {
        Ad ad = bind("1002", 0);
        assertTrue(runUntil(() -> events.contains("onShown"), 3000));
        WebView webView = webView(ad);
        AdSession session = (AdSession) field(ad, "omAdSession");
        ad.close();
        assertTrue(events.contains("onClosed"));
        assertEquals(0, ((Infeed.InfeedHtml) ad).getView().getLayoutParams().height);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(session.finished);
    }

    /**
     * The beacon URLs the SDK called: those the server got, and those the SDK refused to send as
     * not https (the stand-in server is plain http).
     */
    private List<String> beacons() {
        String refused = "Beacon request error, invalid endpoint: ";
        List<String> all = new ArrayList<>(server.beacons());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DIO_SDK")) {
            if (item.msg.startsWith(refused)) {
                all.add(item.msg.substring(refused.length()));
            }
        }
        return all;
    }

    private static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }
}
