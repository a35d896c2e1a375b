package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.calsavex.ads.example.AdMobHost;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.server.AdServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The AdMob custom event adapter, called as the example's AdMob host calls it. */
@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterTest {
    private AdServerStandIn server;
    private LinearLayout list;
    private AdMobHost host;
    private final List<String> printed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
        server = AdServerStandIn.start(0);
        Controller.uri = server.url();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new LinearLayout(activity);
        activity.setContentView(list);
        host = new AdMobHost(activity, list, printed::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adapterStartsTheSdkAndLoadsABannerAndAnInterstitial() throws Exception {
        host.start("test-app", "2001", "2004");
        assertTrue(runUntil(() -> printed.contains("admob interstitial 2004 onAdClosed")
                && printed.contains("admob banner 2001 reportAdImpression"), 10000));
        assertTrue(Controller.getInstance().isInitialized());
        assertEquals("admob onInitializationSucceeded", printed.get(0));
        assertTrue(printed.containsAll(List.of("admob banner onSuccess 2001", "admob banner 2001 onAdOpened",
                "admob interstitial onSuccess 2004", "admob interstitial 2004 onAdOpened",
                "admob interstitial 2004 reportAdImpression", "admob interstitial 2004 reportAdClicked")));
        assertTrue(list.getChildAt(0).isAttachedToWindow());
    }

    @Test
    public void anUnknownPlacementFailsWithTheAdaptersCode() throws Exception {
        host.start("test-app", "9999", "9998");
        assertTrue(runUntil(() -> printed.size() == 3, 10000));
        assertEquals(List.of("admob onInitializationSucceeded",
                "admob banner onFailure 9999 1 DIO_SDK: no placement with ID: 9999",
                "admob interstitial onFailure 9998 1 DIO_SDK: no placement with ID: 9998"), printed);
    }

    @Test
    public void aPlacementLoadedAsTheOtherFormatFailsTheLoad() throws Exception {
        // The interstitial placement in the banner's slot and the banner placement in the interstitial's.
        host.start("test-app", "1007", "1001");
        assertTrue(runUntil(() -> printed.size() == 3, 10000));
        assertEquals(List.of("admob onInitializationSucceeded",
                "admob banner onFailure 1007 1 DIO_SDK: failed to load ad for placement ID: 1007",
                "admob interstitial onFailure 1001 1 DIO_SDK: failed to load ad for placement ID: 1001"), printed);
    }
}
