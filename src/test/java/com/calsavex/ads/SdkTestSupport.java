package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.server.AdServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Test code the tests share: the SDK inited against the stand-in server, a recording listener, edited stand-in data. */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** A new SDK instance, inited against a new stand-in server (on the data of AdServerStandIn.DATA_PROPERTY if set). */
    static AdServerStandIn start(Context context) throws Exception {
        ExampleApp.resetSdk();
        AdServerStandIn server = AdServerStandIn.start(0);
        init(context, server.url());
        return server;
    }

    /** Inits the SDK against the server at url and waits until it has. */
    static void init(Context context, String url) throws Exception {
        List<String> results = new ArrayList<>();
        Controller.uri = url;
        Controller.getInstance().init(context, "test-app", new SdkInitListener() {
            @Override
            public void onInit() {
                results.add("init");
            }

            @Override
            public void onInitError(DIOError reason) {
                results.add(reason.getMessage());
            }
        });
        assertTrue(runUntil(() -> !results.isEmpty(), 10000));
        assertEquals("init", results.get(0));
    }

    /** Requests an ad for the placement with the listener and returns it once received. */
    static Ad request(String placementId, Events listener) throws Exception {
        AdRequest request = Controller.getInstance().getPlacement(placementId).newAdRequest();
        request.setAdRequestListener(listener);
        request.requestAd();
        assertTrue(listener.events.toString(), runUntil(() -> listener.received != null, 10000));
        return listener.received;
    }

    /**
     * Records an ad's answer and callbacks in a list as "onAdReceived", "onShown", "onFailedToShow MESSAGE",
     * "onSoundToggle true" etc., each callback's name followed by the tag (e.g. " 1" for the first ad).
     */
    static class Events implements AdRequestListener, AdEventListener {
        final List<String> events;
        private final String tag;
        private Ad received;

        Events(List<String> events) {
            this(events, "");
        }

        Events(List<String> events, String tag) {
            this.events = events;
            this.tag = tag;
        }

        @Override
        public void onAdReceived(Ad ad) {
            events.add("onAdReceived" + tag);
            ad.setEventListener(this);
            received = ad;
        }

        @Override
        public void onNoAds(DIOError error) {
            events.add("onNoAds" + tag);
        }

        @Override
        public void onFailedToLoad(DIOError error) {
            events.add("onFailedToLoad" + tag + " " + error.getMessage());
        }

        @Override
        public void onShown(Ad ad) {
            events.add("onShown" + tag);
        }

        @Override
        public void onFailedToShow(Ad ad, DIOError error) {
            events.add("onFailedToShow" + tag + " " + error.getMessage());
        }

        @Override
        public void onClicked(Ad ad) {
            events.add("onClicked" + tag);
        }

        @Override
        public void onClosed(Ad ad) {
            events.add("onClosed" + tag);
        }

        @Override
        public void onAdStarted(Ad ad) {
            events.add("onAdStarted" + tag);
        }

        @Override
        public void onAdCompleted(Ad ad) {
            events.add("onAdCompleted" + tag);
        }

        @Override
        public void onSoundToggle(boolean enabled) {
            events.add("onSoundToggle" + tag + " " + enabled);
        }
    }

    /** An edit of a copy of the stand-in's data folder. */
    interface Edit {
        void apply(Path data) throws Exception;
    }

    /** A copy of the stand-in's data folder in a new temp folder, after the edit. */
    static Path data(Edit edit) throws Exception {
        Path data = Files.createTempDirectory("data");
        Path from = Paths.get(AdServerStandIn.DEFAULT_DATA);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        edit.apply(data);
        return data;
    }

    /** A new stand-in server on the data folder. */
    static AdServerStandIn serve(Path data) throws Exception {
        System.setProperty(AdServerStandIn.DATA_PROPERTY, data.toString());
        try {
            return AdServerStandIn.start(0);
        } finally {
            System.clearProperty(AdServerStandIn.DATA_PROPERTY);
        }
    }

    /** Replaces the text in the file, which must contain it. */
    static void replace(Path file, String text, String replacement) throws Exception {
        String edited = Files.readString(file).replace(text, replacement);
        assertFalse(edited.equals(Files.readString(file)));
        Files.writeString(file, edited);
    }

    static WebView webView(Ad ad) {
        return ((HtmlAd) ad).getCurrentWebView();
    }

    /** The first view of the type in the view's tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
