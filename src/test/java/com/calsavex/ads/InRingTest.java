package com.calsavex.ads;

import static com.calsavex.ads.SdkTestSupport.replace;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calsavex.ads.SdkTestSupport.Events;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.ads.components.AudioPlayer;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.server.AdServerStandIn;
import com.calsavex.ads.worker.InRingAdService;
import com.calsavex.ads.worker.InRingAdStore;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** InRing audio and the InRing auto-request prefetch. */
@RunWith(RobolectricTestRunner.class)
public class InRingTest {
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();

    /** A new SDK instance, inited against a new server on a copy of the stand-in's data after the edit. */
    private void start(SdkTestSupport.Edit edit) throws Exception {
        System.setProperty(AdServerStandIn.DATA_PROPERTY, SdkTestSupport.data(edit).toString());
        server = SdkTestSupport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AdServerStandIn.DATA_PROPERTY);
        InRingAdStore.getInstance().clear();
    }

    private AdRequest newRequest() throws Exception {
        AdRequest request = Controller.getInstance().getPlacement("1011").newAdRequest();
        request.setAdRequestListener(new Events(events));
        return request;
    }

    private InRing request() throws Exception {
        AdRequest request = newRequest();
        request.requestAd();
        assertTrue(events.toString(), runUntil(() -> !events.isEmpty(), 10000));
        assertEquals("onAdReceived", events.get(0));
        return (InRing) request.getAd();
    }

    private static AudioPlayer player(InRing ad) throws Exception {
        Field field = InRing.class.getDeclaredField("player");
        field.setAccessible(true);
        return (AudioPlayer) field.get(ad);
    }

    @Test
    public void inRingPlaysAfterItsPrimerPausesAndHasItsCompanion() throws Exception {
        start(data -> replace(data.resolve("init.json"), "\"autorequest\": 1", "\"autorequest\": 0"));
        InRing ad = request();
        AudioPlayer player = player(ad);
        // The primer sound is queued in front of the ad audio: 0.3 s + 2.06 s.
        assertEquals(2.36, player.getMediaDuration(), 0.05);
        View companion = ad.getCompanionAd();
        assertNotNull(companion);
        assertEquals(AdUnit.dpToPx(300), companion.getLayoutParams().width);
        assertEquals(AdUnit.dpToPx(250), companion.getLayoutParams().height);

        ad.play();
        assertTrue(events.toString(), runUntil(() -> events.contains("onShown") && events.contains("onAdStarted"), 3000));
        runUntil(() -> false, 300);
        ad.pause();
        runUntil(() -> false, 100);
        int position = player.getCurrentPosition();
        runUntil(() -> false, 500);
        assertFalse(player.isPlaying());
        assertEquals(position, player.getCurrentPosition());

        ad.play();
        assertTrue(runUntil(player::isPlaying, 1000));
        // To the loudspeaker while playing: it pauses, switches and plays on.
        ad.setOutput(AudioPlayer.OutputTarget.Speaker);
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        assertEquals(1, events.stream().filter(e -> e.equals("onShown")).count());
    }

    @Test
    public void autoRequestFillsTheStoreAndTheNextRequestIsServedFromIt() throws Exception {
        start(data -> { });
        // The init reply turns auto-request on: the SDK's service prefetches the InRing ad.
        assertTrue(runUntil(() -> server.adRequests().size() == 1, 10000));
        runUntil(() -> false, 1000);
        InRing ad = request();
        assertEquals(1, server.adRequests().size());
        assertNotNull(ad.getCompanionAd());
        ad.play();
        assertTrue(events.toString(), runUntil(() -> events.contains("onAdCompleted"), 5000));
        assertTrue(events.contains("onAdStarted"));
    }

    @Test
    public void brokenAdAudioAfterThePrimerFailsToShowOnce() throws Exception {
        start(data -> {
            Files.writeString(data.resolve("media/audio.mp3"), "not audio");
            replace(data.resolve("init.json"), "\"autorequest\": 1", "\"autorequest\": 0");
        });
        InRing ad = request();
        ad.play();
        assertTrue(events.toString(), runUntil(() -> events.stream().anyMatch(e -> e.startsWith("onFailedToShow")), 5000));
        runUntil(() -> false, 500);
        assertEquals(1, events.stream().filter(e -> e.startsWith("onFailedToShow")).count());
        assertFalse(events.contains("onAdCompleted"));
    }

    @Test
    public void finishingTheAdsWhileAnInRingAdLoads() throws Exception {
        start(data -> replace(data.resolve("init.json"), "\"autorequest\": 1", "\"autorequest\": 0"));
        Placement placement = Controller.getInstance().getPlacement("1011");
        AdRequest request = newRequest();
        request.requestAd();
        // The server's answer is handled on the main thread; the ad's preload is posted behind it.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (request.getAd() == null && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        assertNotNull(request.getAd());
        placement.finishAllAds();
        runUntil(() -> false, 300);
    }

    @Test
    public void switchingTheOutputAndClosingAtOnceDoesNotRestartTheReleasedPlayer() throws Exception {
        start(data -> replace(data.resolve("init.json"), "\"autorequest\": 1", "\"autorequest\": 0"));
        InRing ad = request();
        AudioPlayer player = player(ad);
        ad.play();
        assertTrue(runUntil(player::isPlaying, 3000));
        // The switch restarts the audio 500 ms later; the user hangs up before that.
        ad.setOutput(AudioPlayer.OutputTarget.Speaker);
        ad.close();
        runUntil(() -> false, 800);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aDestroyedAutoRequestServiceRequestsNoMoreAds() throws Exception {
        start(data -> replace(data.resolve("init.json"), "\"autorequest\": 1", "\"autorequest\": 0"));
        // Started as the SDK starts it for its InRing placements.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InRingAdService.class)
                .putStringArrayListExtra("placementId", new ArrayList<>(List.of("1011")));
        ServiceController<InRingAdService> service = Robolectric.buildService(InRingAdService.class, intent).create().startCommand(0, 1);
        assertTrue(runUntil(() -> server.adRequests().size() == 1, 10000));
        runUntil(() -> false, 1000);
        service.destroy();
        // Past the stored ad's time to live (2 h), when the loop would request the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertFalse(runUntil(() -> server.adRequests().size() > 1, 2000));
    }
}
