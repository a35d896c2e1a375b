package com.calsavex.ads;

import static com.calsavex.ads.SdkTestSupport.find;
import static com.calsavex.ads.SdkTestSupport.webView;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.SdkTestSupport.Events;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.Interscroller;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.containers.InterscrollerContainer;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.example.InterscrollerHosts;
import com.calsavex.ads.placements.InterscrollerPlacement;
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

/** The HTML interscroller in a feed (reveal, header, exposure; web page host; dwell) and the video interscroller. */
@RunWith(RobolectricTestRunner.class)
public class InterscrollerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();
    private LinearLayout list;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(list);
        host.setContentView(scroll);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Ad request(String placementId) throws Exception {
        return SdkTestSupport.request(placementId, new Events(events));
    }

    private static InterscrollerPlacement placement(String placementId) throws Exception {
        return (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId);
    }

    /** The app's feed, 400 high, with the ad (height high, pinned at offset) in its row. */
    private RecyclerView feed(Ad ad, String placementId, int height, int offset) throws Exception {
        RecyclerView feed = InterscrollerHosts.feed(list.getContext(), placement(placementId), ad.getRequestId(), height, offset);
        list.addView(feed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        return feed;
    }

    private static View adRow(RecyclerView feed) {
        return feed.getLayoutManager().findViewByPosition(InterscrollerHosts.FEED_AD_POSITION);
    }

    private static int windowY(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Runs the main looper's tasks one at a time until the ad's creative was sent the MRAID event. */
    private static boolean creativeHears(Ad ad, String event) {
        for (int i = 0; i < 1000; i++) {
            String script = shadowOf(webView(ad)).getLastEvaluatedJavascript();
            if (script != null && script.contains("triggerEvent(\"" + event + "\"")) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return false;
    }

    @Test
    public void htmlAdInAFeedStaysPinnedAtItsOffsetWhileItsRowScrolls() throws Exception {
        Ad ad = request("1005");
        RecyclerView feed = feed(ad, "1005", 400, 30);
        runUntil(() -> adRow(feed) != null, 1000);
        View content = feed.findViewById(R.string.dioAdContainerLayout);
        View header = ((InterscrollerAdInterface) ad).getHeaderLayout();
        assertEquals("Scroll to continue with content", ((TextView) find(header, TextView.class)).getText().toString());
        // The row comes in from below, then passes the top: the ad's content stays 30 px below the
        // feed's top (revealed through the row), the header rides on the row's top down to there.
        for (int rowTop : new int[] {150, 20, -200}) {
            feed.scrollBy(0, adRow(feed).getTop() - rowTop);
            assertEquals(rowTop, adRow(feed).getTop());
            assertEquals(30, windowY(content) - windowY(feed));
            assertEquals(Math.max(rowTop, 30), windowY(header) - windowY(feed));
            if (rowTop == 20) {
                assertTrue(runUntil(() -> events.contains("onShown"), 2000));
            }
        }
        // Half of it has left: the creative hears its new exposure.
        assertTrue(creativeHears(ad, "exposureChange"));
        // The slot is the feed's height (set by the app), with the web view below the header.
        assertEquals(400, ((InterscrollerAdInterface) ad).getView().getHeight());
        assertEquals(Interscroller.HEADER_HEIGHT, ((ViewGroup.MarginLayoutParams) webView(ad).getLayoutParams()).topMargin);
    }

    @Test
    public void htmlAdInAWebPageStaysPinnedAtThePagesTop() throws Exception {
        Ad ad = request("1005");
        WebView page = InterscrollerHosts.page(list.getContext(), placement("1005"), ad.getRequestId(), 400);
        list.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        runUntil(() -> false, 500);
        View content = page.findViewById(R.string.dioAdContainerLayout);
        View slot = (View) ((InterscrollerAdInterface) ad).getView().getParent();
        for (int scrollY : new int[] {300, 600, 800}) {
            page.scrollTo(0, scrollY);
            runUntil(() -> false, 100);
            assertEquals(InterscrollerHosts.PAGE_AD_TOP - scrollY, windowY(slot) - windowY(page));
            assertEquals(0, windowY(content) - windowY(page));
        }
        assertTrue(runUntil(() -> events.contains("onShown"), 2000));
        assertEquals(400, ((InterscrollerAdInterface) ad).getView().getLayoutParams().height);
    }

    @Test
    public void dwellHoldsTheListOnTheAdThenShowsTheFooter() throws Exception {
        Ad ad = request("1013");
        RecyclerView feed = feed(ad, "1013", 400, 0);
        runUntil(() -> adRow(feed) != null, 1000);
        View footer = ((InterscrollerAdInterface) ad).getFooterLayout();
        // Not yet all in view: the list scrolls freely.
        feed.scrollBy(0, 250);
        runUntil(() -> false, 300);
        assertNull(find(adRow(feed), ProgressBar.class));
        // All in view: the list is held on the ad while the progress bar runs for the 2 s hold.
        feed.scrollBy(0, 50);
        assertTrue(runUntil(() -> find(adRow(feed), ProgressBar.class) != null, 1000));
        assertTrue(find(adRow(feed), ProgressBar.class).isShown());
        assertEquals("Sponsored", ((TextView) find(((InterscrollerAdInterface) ad).getHeaderLayout(), TextView.class)).getText().toString());
        for (int i = 0; i < 3; i++) {
            ExampleApp.drag(feed, -50);
            assertTrue(adRow(feed).getTop() > -ViewConfiguration.get(feed.getContext()).getScaledTouchSlop() * (i + 1));
            runUntil(() -> false, 300);
        }
        assertFalse(footer.isShown());
        assertTrue(runUntil(footer::isShown, 2000));
        assertFalse(find(adRow(feed), ProgressBar.class).isShown());
        // The user drags on, and the footer goes.
        int top = adRow(feed).getTop();
        ExampleApp.drag(feed, -50);
        assertTrue(adRow(feed).getTop() < top - 20);
        assertFalse(footer.isShown());
    }

    @Test
    public void videoPlaysInAFeedWithItsTapHintAndSoundControlThenShowsItsEndCard() throws Exception {
        VideoAd ad = (VideoAd) request("1006");
        RecyclerView feed = feed(ad, "1006", 400, 0);
        runUntil(() -> adRow(feed) != null, 1000);
        // Mostly below the fold, it waits; all in view, it plays.
        assertTrue(runUntil(() -> !ad.getPlayer().isPlaying(), 500));
        feed.scrollBy(0, adRow(feed).getTop());
        assertTrue(events.toString(), runUntil(() -> events.contains("onShown") && ad.getPlayer().isPlaying(), 3000));
        assertTrue(events.contains("onAdStarted"));
        ViewGroup hint = feed.findViewById(R.string.tapToLearnMoreLayout);
        assertTrue(hint.isShown());
        assertEquals(Interscroller.TAP_TO_LEARN_MORE, ((TextView) find(hint, TextView.class)).getText().toString());
        // The sound control is on top, below the header; the user turns the sound on.
        ViewGroup sound = feed.findViewById(R.string.soundControll);
        assertTrue(windowY(sound) < windowY(hint));
        View shown = sound.getChildAt(0).getVisibility() == View.VISIBLE ? sound.getChildAt(0) : sound.getChildAt(1);
        assertTrue(shown.performClick());
        assertTrue(events.contains("onSoundToggle true"));
        // The user taps the hint: the click goes out to the advertiser's page.
        assertTrue(hint.performClick());
        assertTrue(events.contains("onClicked"));
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com", click.getStringExtra("clk"));

        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        assertTrue(runUntil(() -> find(ad.getPlayer().getView(), WebView.class) != null, 1000));
        assertNull(feed.findViewById(R.string.tapToLearnMoreLayout));
        assertTrue(((InterscrollerAdInterface) ad).getHeaderLayout().isShown());
    }

    @Test
    public void slotTakesTheAppsHeightElseTheScreensWithoutAScrollingHost() throws Exception {
        Ad inFeed = request("1005");
        feed(inFeed, "1005", 300, 0);
        Ad inPage = request("1005");
        list.addView(InterscrollerHosts.page(list.getContext(), placement("1005"), inPage.getRequestId(), 300),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        Ad inItem = request("1005");
        FrameLayout item = new FrameLayout(list.getContext());
        list.addView(item);
        InterscrollerContainer container = placement("1005").getContainer(inItem.getRequestId());
        container.bindTo(item);
        runUntil(() -> false, 500);
        assertEquals(300, ((InterscrollerAdInterface) inFeed).getView().getHeight());
        assertEquals(300, ((InterscrollerAdInterface) inPage).getView().getHeight());
        assertEquals(Controller.getInstance().deviceDescriptor.getPxHeight(), ((InterscrollerAdInterface) inItem).getView().getHeight());
        container.unbindFrom(item);
        assertEquals(0, item.getChildCount());
    }

    @Test
    public void withoutRevealNorHeaderTheAdMovesWithItsRow() throws Exception {
        placement("1005").setReveal(false);
        placement("1005").setShowHeader(false);
        Ad ad = request("1005");
        RecyclerView feed = feed(ad, "1005", 400, 30);
        runUntil(() -> adRow(feed) != null, 1000);
        View content = feed.findViewById(R.string.dioAdContainerLayout);
        for (int rowTop : new int[] {150, -200}) {
            feed.scrollBy(0, adRow(feed).getTop() - rowTop);
            assertEquals(rowTop, windowY(content) - windowY(feed));
        }
        assertFalse(((InterscrollerAdInterface) ad).getHeaderLayout().isShown());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView(ad).getLayoutParams()).topMargin);
    }

    @Test
    public void closingTheAdCollapsesItsRowAndTheListStopsMovingIt() throws Exception {
        Ad ad = request("1005");
        RecyclerView feed = feed(ad, "1005", 400, 0);
        runUntil(() -> adRow(feed) != null, 1000);
        feed.scrollBy(0, 200);
        assertTrue(runUntil(() -> events.contains("onShown"), 2000));
        View content = feed.findViewById(R.string.dioAdContainerLayout);
        WebView webView = webView(ad);
        ad.close();
        assertTrue(events.contains("onClosed"));
        assertTrue(runUntil(() -> adRow(feed).getHeight() == 0 && shadowOf(webView).wasDestroyCalled(), 1000));
        float translation = content.getTranslationY();
        feed.scrollBy(0, 50);
        assertEquals(translation, content.getTranslationY(), 0);
    }
}
