package com.calsavex.ads;

import static com.calsavex.ads.SdkTestSupport.find;
import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.facebookadapter.NativeInfeedView;
import com.calsavex.ads.facebookadapter.NativeInterscrollerView;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.mediation.MediatedBanner;
import com.calsavex.ads.mediation.MediatedInfeed;
import com.calsavex.ads.mediation.MediatedInterscroller;
import com.calsavex.ads.mediation.MediatedInterstitial;
import com.calsavex.ads.placements.InlinePlacementInterface;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.server.AdServerStandIn;
import com.facebook.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ads whose bid names a mediation provider, loaded and shown through it (stand-in data 2001..2004). */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    private AdServerStandIn server;
    private Activity host;
    private LinearLayout list;
    private final List<String> events = new ArrayList<>();
    private DIOError loadError;

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(AdServerStandIn.DATA_PROPERTY);
    }

    /** Inits the SDK from an activity with a list, as the example does. */
    private void init() throws Exception {
        server = AdServerStandIn.start(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LinearLayout(host);
        host.setContentView(list);
        SdkTestSupport.init(host, server.url());
    }

    /** Requests an ad and shows it the example's way: inline ones bound in a list item, the others with showAd. */
    private Ad requestAndShow(String placementId) throws Exception {
        Placement placement = Controller.getInstance().getPlacement(placementId);
        Ad[] received = new Ad[1];
        AdRequest request = placement.newAdRequest();
        request.setAdRequestListener(new AdRequestListener() {
            public void onAdReceived(Ad ad) {
                received[0] = ad;
                ad.setEventListener(new Events());
                if (placement instanceof InlinePlacementInterface) {
                    FrameLayout item = new FrameLayout(host);
                    list.addView(item);
                    ((InlinePlacementInterface) placement).getContainer(ad.getRequestId()).bindTo(item);
                } else {
                    ad.showAd(host);
                }
            }
            public void onNoAds(DIOError error) { loadError = error; }
            public void onFailedToLoad(DIOError error) { loadError = error; }
        });
        request.requestAd();
        runUntil(() -> received[0] != null || loadError != null, 10000);
        return received[0];
    }

    private class Events implements AdEventListener {
        public void onShown(Ad ad) { events.add("shown"); }
        public void onFailedToShow(Ad ad, DIOError error) { events.add("failedToShow"); }
        public void onClicked(Ad ad) { events.add("clicked"); }
        public void onClosed(Ad ad) { events.add("closed"); }
        public void onAdStarted(Ad ad) { }
        public void onAdCompleted(Ad ad) { }
        public void onSoundToggle(boolean enabled) { }
    }

    private void assertEvents(String... expected) {
        assertEquals(List.of(expected), events);
    }

    @Test
    public void bannerIsShownInItsListItemThroughTheProvider() throws Exception {
        init();
        Ad ad = requestAndShow("2001");
        assertTrue(ad instanceof MediatedBanner);
        assertTrue(runUntil(() -> events.contains("shown"), 5000));
        find(list, AdView.class).performClick();
        ad.close();
        assertEvents("shown", "clicked", "closed");
    }

    @Test
    public void infeedIsShownInItsListItemThroughTheProvider() throws Exception {
        init();
        Ad ad = requestAndShow("2002");
        assertTrue(ad instanceof MediatedInfeed);
        assertTrue(runUntil(() -> events.contains("shown"), 5000));
        find(list, NativeInfeedView.class).callToActionButton.performClick();
        ad.close();
        assertEvents("shown", "clicked", "closed");
    }

    @Test
    public void interscrollerIsShownInItsListItemThroughTheProvider() throws Exception {
        init();
        Ad ad = requestAndShow("2003");
        assertTrue(ad instanceof MediatedInterscroller);
        assertTrue(runUntil(() -> events.contains("shown"), 5000));
        find(list, NativeInterscrollerView.class).callToActionButton.performClick();
        ad.close();
        assertEvents("shown", "clicked", "closed");
    }

    @Test
    public void interstitialIsShownByTheProviderOnce() throws Exception {
        init();
        Ad ad = requestAndShow("2004");
        assertTrue(ad instanceof MediatedInterstitial);
        // The user taps the provider's own screen, then its X (the launcher plays the user).
        assertTrue(runUntil(() -> events.contains("closed"), 5000));
        assertEvents("shown", "clicked", "closed");

        // An ad that was shown is not shown again.
        ad.showAd(host);
        assertEvents("shown", "clicked", "closed", "failedToShow");
    }

    @Test
    public void anUnknownProviderOrAFailedProviderLoadFailsTheRequest() throws Exception {
        File data = Files.createTempDirectory("mediation").toFile();
        File ads = new File(data, "ads");
        ads.mkdir();
        Files.writeString(new File(data, "init.json").toPath(), "{\"placements\":["
                + "{\"id\":\"1\",\"name\":\"a\",\"type\":\"banner\"},{\"id\":\"2\",\"name\":\"b\",\"type\":\"infeed\"}]}");
        Files.writeString(new File(ads, "1.json").toPath(), "{\"adm\":\"bid\",\"ext\":{\"dio\":{\"adUnitType\":\"banner\","
                + "\"displaymanager\":\"other\",\"tagid\":\"t\"}}}");
        Files.writeString(new File(ads, "2.json").toPath(), "{\"adm\":\"bid\",\"mtype\":4,\"ext\":{\"dio\":{\"adUnitType\":\"infeed\","
                + "\"displaymanager\":\"fb\"}}}");
        System.setProperty(AdServerStandIn.DATA_PROPERTY, data.getPath());
        init();

        requestAndShow("1");
        assertEquals(DioErrorCode.ErrorLoadingMediationAdProvider, ((DIOError) loadError.getCause()).getErrorCode());
        loadError = null;
        // The provider's own load error (here: no placement id of its own) is a no-fill.
        requestAndShow("2");
        assertEquals(DioErrorCode.ErrorNoFill, ((DIOError) loadError.getCause()).getErrorCode());
    }
}
