package com.calsavex.ads;

import static com.calsavex.ads.SdkTestSupport.find;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.SdkTestSupport.Events;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Interstitial;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.containers.InfeedVideoCoverLayout;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.example.InterscrollerHosts;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.InlinePlacementInterface;
import com.calsavex.ads.server.AdServerStandIn;
import com.calsavex.ads.service.AdsService;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** In-feed, interstitial and rewarded video; sound, leave and reenter; video measurement. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();
    private ActivityController<Activity> screen;
    private Activity activity;
    private Runnable onClosed = () -> { };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AdServerStandIn.DATA_PROPERTY);
    }

    /** Inits again against a server on a copy of the stand-in's data whose ads/<placementId>.json has one edit. */
    private void restartWith(String placementId, String text, String replacement) throws Exception {
        server.stop();
        Path data = SdkTestSupport.data(copy -> SdkTestSupport.replace(copy.resolve("ads/" + placementId + ".json"), text, replacement));
        System.setProperty(AdServerStandIn.DATA_PROPERTY, data.toString());
        setUp();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private Ad request(String placementId) throws Exception {
        return SdkTestSupport.request(placementId, new Events(events) {
            @Override
            public void onClosed(Ad ad) {
                super.onClosed(ad);
                onClosed.run();
            }
        });
    }

    /** The publisher's list with one item, the ad bound into it. */
    private FrameLayout bind(String placementId, Ad ad) throws Exception {
        LinearLayout list = new LinearLayout(activity);
        FrameLayout item = new FrameLayout(activity);
        list.addView(item);
        activity.setContentView(list);
        ((InlinePlacementInterface) Controller.getInstance().getPlacement(placementId)).getContainer(ad.getRequestId()).bindTo(item);
        return item;
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void infeedVideoPlaysWhileVisibleAndEndsOnItsEndCard() throws Exception {
        ((InfeedPlacement) Controller.getInstance().getPlacement("1004")).setShowTimer(true);
        VideoAd ad = (VideoAd) request("1004");
        FrameLayout item = bind("1004", ad);
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdStarted") && events.contains("onShown"), 5000));
        List<String> texts = texts(item, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("SPONSORED"));
        assertTrue(texts.toString(), texts.contains("LEARN MORE"));
        assertTrue(texts.toString(), texts.contains("example.com"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Video will end in")));
        assertNotNull(item.findViewById(R.string.soundControll));

        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        assertTrue(runUntil(() -> find(ad.getPlayer().getView(), WebView.class) != null, 1000));
        assertEquals(1, events.stream().filter(e -> e.equals("onShown")).count());
    }

    @Test
    public void infeedVideoWithoutAnEndCardLoops() throws Exception {
        restartWith("1004", "Companion", "Sponsor");
        VideoAd ad = (VideoAd) request("1004");
        bind("1004", ad);
        assertTrue(events.toString(), runUntil(() -> events.stream().filter(e -> e.equals("onAdCompleted")).count() == 2, 8000));
        assertEquals(1, events.stream().filter(e -> e.equals("onShown")).count());
    }

    @Test
    public void infeedVideoPausesOutOfViewAndOnLeaveAndTogglesSound() throws Exception {
        VideoAd ad = (VideoAd) request("1004");
        FrameLayout item = bind("1004", ad);
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdStarted") && ad.getPlayer().isPlaying(), 5000));

        // It starts muted; the user's tap on the sound icon unmutes it, the app's call mutes it.
        ViewGroup sound = item.findViewById(R.string.soundControll);
        View shown = sound.getChildAt(0).getVisibility() == View.VISIBLE ? sound.getChildAt(0) : sound.getChildAt(1);
        assertTrue(shown.performClick());
        ad.toggleSound(false);
        assertEquals("[onSoundToggle true, onSoundToggle false]", events.stream().filter(e -> e.startsWith("onSoundToggle")).collect(Collectors.toList()).toString());

        // The user leaves the app (it calls leave() when paused; the system hides the stopped
        // activity's window) and comes back (reenter() when resumed).
        screen.pause();
        ad.leave();
        screen.stop();
        activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        runUntil(() -> false, 200);
        int position = ad.getPlayer().getCurrentPosition();
        runUntil(() -> false, 500);
        assertFalse(ad.getPlayer().isPlaying());
        assertEquals(position, ad.getPlayer().getCurrentPosition());
        activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
        screen.restart().resume();
        ad.reenter();
        assertTrue(runUntil(() -> ad.getPlayer().getCurrentPosition() > position, 1000));

        // Below the fold (less than half of it on screen) it waits; back in view it plays on.
        item.setTranslationY(10000);
        assertTrue(runUntil(() -> !ad.getPlayer().isPlaying(), 1000));
        item.setTranslationY(0);
        assertTrue(runUntil(() -> ad.getPlayer().isPlaying(), 1000));
        assertTrue(runUntil(() -> events.contains("onAdCompleted"), 5000));
    }

    @Test
    public void headlineInfeedVideoInAFeedBecomesAHeadlineWhenItsItemIsFirst() throws Exception {
        Ad ad = request("1014");
        InfeedPlacement placement = (InfeedPlacement) Controller.getInstance().getPlacement("1014");
        RecyclerView feed = InterscrollerHosts.feed(activity, row -> placement.getContainer(ad.getRequestId()).bindTo(row));
        activity.setContentView(feed);
        LinearLayoutManager rows = (LinearLayoutManager) feed.getLayoutManager();
        assertTrue(runUntil(() -> rows.findViewByPosition(InterscrollerHosts.FEED_AD_POSITION) != null, 1000));
        InfeedVideoCoverLayout cover = (InfeedVideoCoverLayout) ((ViewGroup) rows.findViewByPosition(InterscrollerHosts.FEED_AD_POSITION)).getChildAt(0);
        List<Object> parents = new ArrayList<>();
        cover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                parents.add(v.getParent());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        feed.scrollBy(0, 250);
        assertEquals(InterscrollerHosts.FEED_AD_POSITION - 1, rows.findFirstVisibleItemPosition());
        assertFalse(cover.isInHeadlineState());
        feed.scrollBy(0, 60);
        assertEquals(InterscrollerHosts.FEED_AD_POSITION, rows.findFirstVisibleItemPosition());
        assertTrue(cover.isInHeadlineState());
        // Shrunk, it floats at the window's top until the video ends, then slides away and closes.
        assertTrue(events.toString(), runUntil(() -> events.contains("onClosed"), 5000));
        assertEquals(List.of(activity.getWindow().getDecorView()), parents);
        assertTrue(cover.getLayoutParams().height < AdUnit.dpToPx(250));
    }

    @Test
    public void interstitialVideoPlaysFullScreenToItsEndAndCloses() throws Exception {
        Ad next = request("1009");
        Ad ad = request("1008");
        // The app shows its next full-screen ad once this one is closed.
        onClosed = () -> next.showAd(activity);
        ad.showAd(activity);
        assertTrue(events.toString(), runUntil(() -> events.contains("onShown") && events.contains("onAdStarted"), 5000));
        DioVideoInterstitialActivity video = ExampleApp.launched(DioVideoInterstitialActivity.class).get();
        assertTrue(runUntil(() -> texts(video.findViewById(android.R.id.content), new ArrayList<>()).contains("Skippable in 1 seconds"), 1000));
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        // Without an end card the screen goes 1.5 s after the end.
        assertTrue(events.toString(), runUntil(() -> events.contains("onClosed"), 3000));
        assertTrue(video.isDestroyed());
        assertTrue(events.toString(), runUntil(() -> events.stream().filter(e -> e.equals("onAdStarted")).count() == 2, 3000));
    }

    @Test
    public void interstitialVideoCanBeSkippedAfterItsSkipOffset() throws Exception {
        Ad ad = request("1008");
        ad.showAd(activity);
        assertTrue(runUntil(() -> events.contains("onAdStarted"), 5000));
        DioVideoInterstitialActivity video = ExampleApp.launched(DioVideoInterstitialActivity.class).get();
        assertTrue(runUntil(() -> texts(video.findViewById(android.R.id.content), new ArrayList<>()).contains("Skip"), 3000));
        TextView skip = find(video.findViewById(android.R.id.content), TextView.class);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(runUntil(() -> events.contains("onClosed"), 1000));
        assertFalse(events.contains("onAdCompleted"));
    }

    @Test
    public void rewardedVideoCannotBeSkippedNorClosedByAClick() throws Exception {
        VideoAd ad = (VideoAd) request("1009");
        ad.showAd(activity);
        assertTrue(events.toString(), runUntil(() -> events.contains("onShown") && events.contains("onAdStarted"), 5000));
        DioVideoInterstitialActivity video = ExampleApp.launched(DioVideoInterstitialActivity.class).get();
        ExampleApp.tap(ad.getVideoView());
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        assertTrue(events.contains("onClicked"));
        List<String> texts = texts(video.findViewById(android.R.id.content), new ArrayList<>());
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Skip")));
        assertTrue(runUntil(() -> events.contains("onClosed"), 3000));
    }

    @Test
    public void videoImpressionOmSessionAndScreenCapture() throws Exception {
        Ad ad = request("1008");
        ad.showAd(activity);
        assertTrue(events.toString(), runUntil(() -> events.contains("onShown"), 5000));
        AdSession session = field(AdUnit.class, ad, "omAdSession");
        AdEvents adEvents = field(AdUnit.class, ad, "omAdEvents");
        MediaEvents mediaEvents = field(VideoAd.class, ad, "omMediaEvents");
        assertTrue(session.started);
        // "loaded" is sent once, into the started session.
        assertEquals(1, adEvents.loads);
        assertTrue(adEvents.vastProperties != null);
        // The OM impression follows 2 s of viewable playback; the capture of the video is posted.
        assertTrue(runUntil(() -> adEvents.impressions == 1, 3000));
        assertTrue(server.beacons().toString(), runUntil(() -> server.beacons().stream().anyMatch(b -> b.contains("metric=screenCapture")), 3000));
        assertTrue(runUntil(() -> events.contains("onClosed"), 5000));
        assertTrue(mediaEvents.events.toString(), mediaEvents.events.contains("start 2.0 0.0"));
        assertTrue(mediaEvents.events.toString(), mediaEvents.events.containsAll(List.of("firstQuartile", "midpoint", "thirdQuartile")));
        assertEquals("complete", mediaEvents.events.get(mediaEvents.events.size() - 1));
        assertTrue(session.finished);
        assertEquals(1, events.stream().filter(e -> e.equals("onShown")).count());
    }

    @Test
    public void closingAVideoCollapsesItsSlot() throws Exception {
        VideoAd ad = (VideoAd) request("1006");
        bind("1006", ad);
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdStarted"), 5000));
        View view = ad.getView();
        assertTrue(view.getHeight() > 0);
        ad.close();
        assertTrue(events.contains("onClosed"));
        assertTrue(runUntil(() -> view.getLayoutParams().height == 0, 1000));
        assertFalse(ad.getPlayer().isPlaying());
    }

    @Test
    public void videoAdDataWithoutImpressionsAndClickTrackersStillMakesAnAd() throws Exception {
        // Ad data as the request flow hands it to the factory, with neither tracker list.
        JSONObject data = new JSONObject()
                .put("subtype", "video")
                .put("duration", 2)
                .put("mediaData", new JSONObject().put("mediaUrl", server.url() + "/media/video.mp4").put("type", "video/mp4"));
        assertTrue(AdsService.createAd(data, "1008") instanceof Interstitial.InterstitialVideo);
    }

    @Test
    public void mediaFilesOfTheSameNameInOtherFoldersAreCachedApart() throws Exception {
        List<String> results = new ArrayList<>();
        for (String url : List.of(server.url() + "/media/companion.png", server.url() + "/gone/companion.png")) {
            FileLoader loader = new FileLoader(url);
            loader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    results.add("loaded");
                }

                @Override
                public void onLoadError() {
                    results.add("error");
                }
            });
            int before = results.size();
            loader.exec();
            assertTrue(runUntil(() -> results.size() > before, 5000));
        }
        // The second file is not on the server; the first one's cached copy does not stand in for it.
        assertEquals(List.of("loaded", "error"), results);
    }
}
