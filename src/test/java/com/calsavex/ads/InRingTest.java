package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.ads.components.AudioPlayer;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.server.AdServerStandIn;
import com.calsavex.ads.worker.InRingAdStore;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J19 InRing audio, J8 InRing auto-request prefetch. */
@RunWith(RobolectricTestRunner.class)
public class InRingTest {
    private AdServerStandIn server;
    private final List<String> events = new ArrayList<>();

    /** A new SDK instance, inited against a new server on a copy of the stand-in's data after the edit. */
    private void start(Consumer<Path> edit) throws Exception {
        Path data = Files.createTempDirectory("data");
        Path from = Paths.get(AdServerStandIn.DEFAULT_DATA);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        edit.accept(data);
        System.setProperty(AdServerStandIn.DATA_PROPERTY, data.toString());
        ExampleApp.resetSdk();
        server = AdServerStandIn.start(0);
        Controller.uri = server.url();
        Controller.getInstance().init(RuntimeEnvironment.getApplication(), "test-app", new SdkInitListener() {
            @Override
            public void onInit() {
                events.add("onInit");
            }

            @Override
            public void onInitError(DIOError reason) {
                events.add("onInitError");
            }
        });
        assertTrue(runUntil(() -> !events.isEmpty(), 10000));
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AdServerStandIn.DATA_PROPERTY);
        InRingAdStore.getInstance().clear();
    }

    private AdRequest newRequest() throws Exception {
        AdRequest request = Controller.getInstance().getPlacement("1011").newAdRequest();
        request.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(Ad ad) {
                events.add("onAdReceived");
                ad.setEventListener(new Events());
            }

            @Override
            public void onNoAds(DIOError error) {
                events.add("onNoAds");
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                events.add("onFailedToLoad " + error.getMessage());
            }
        });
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
        assertEquals(AdUnit.getPxToDp(300), companion.getLayoutParams().width);
        assertEquals(AdUnit.getPxToDp(250), companion.getLayoutParams().height);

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
            write(data.resolve("media/audio.mp3"), "not audio");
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

    private static void replace(Path file, String text, String replacement) {
        try {
            String edited = Files.readString(file).replace(text, replacement);
            assertFalse(edited.equals(Files.readString(file)));
            Files.writeString(file, edited);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void write(Path file, String text) {
        try {
            Files.writeString(file, text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private class Events implements AdEventListener {
        @Override
        public void onShown(Ad ad) {
            events.add("onShown");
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
        public void onSoundToggle(boolean enabled) {
            events.add("onSoundToggle " + enabled);
        }
    }
}
