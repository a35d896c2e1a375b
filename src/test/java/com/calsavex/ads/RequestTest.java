package com.calsavex.ads;

import static com.calsavex.ads.example.ExampleApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.consent.CompliantState;
import com.calsavex.ads.demo.DemoOptions;
import com.calsavex.ads.example.ExampleApp;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;
import com.calsavex.ads.request.Gender;
import com.calsavex.ads.request.MediationPlatform;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Ad requests, ORTB loads, demo ads, consent in requests, geo. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private AdServerStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ExampleApp.resetSdk();
        server = AdServerStandIn.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Controller init() throws Exception {
        SdkTestSupport.init(app, server.url());
        return Controller.getInstance();
    }

    /** Requests the ad and returns the answer: "received TYPE requestId", "noAds CODE" or "failed CODE". */
    private String request(AdRequest request) throws Exception {
        String[] answer = new String[1];
        request.setAdRequestListener(new AdRequestListener() {
            @Override
            public void onAdReceived(Ad ad) {
                answer[0] = "received " + ad.getAdUnitType() + " " + ad.getRequestId();
            }

            @Override
            public void onNoAds(DIOError error) {
                answer[0] = "noAds " + error.getErrorCode();
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                answer[0] = "failed " + error.getErrorCode();
            }
        });
        request.requestAd();
        runUntil(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** The body the stand-in received for the request. */
    private JSONObject sent(AdRequest request) {
        for (JSONObject body : new ArrayList<>(server.adRequests())) {
            if (body.optString("id").equals(request.getId())) {
                return body;
            }
        }
        throw new AssertionError("not sent: " + request.getId());
    }

    /** The stand-in's bid for the placement (with another adm if given) in an ORTB response. */
    private String ortbResponse(String id, String placementId, String adm) throws Exception {
        String bidText = Files.readString(Path.of(AdServerStandIn.DEFAULT_DATA, "ads", placementId + ".json"));
        JSONObject bid = new JSONObject(bidText.replace("{{server}}", server.url()));
        if (adm != null) {
            bid.put("adm", adm);
        }
        JSONObject seatbid = new JSONObject().put("bid", new JSONArray().put(bid));
        return new JSONObject().put("id", id).put("seatbid", new JSONArray().put(seatbid)).toString();
    }

    /** Loads the response into the placement and returns "loaded requestId" or "failed CODE". */
    private String loadOrtb(InfeedPlacement placement, String response) throws Exception {
        String[] answer = new String[1];
        placement.loadInfeedFromORTB(response, new Placement.OnORTBLoadListener() {
            @Override
            public void onLoaded(Ad ad) {
                answer[0] = "loaded " + ad.getRequestId();
            }

            @Override
            public void onFailToLoad(DIOError e) {
                answer[0] = "failed " + e.getErrorCode();
            }
        });
        runUntil(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** The stand-in's markup for the placement. */
    private String adm(String placementId) throws Exception {
        String bidText = Files.readString(Path.of(AdServerStandIn.DEFAULT_DATA, "ads", placementId + ".json"));
        return new JSONObject(bidText.replace("{{server}}", server.url())).getString("adm");
    }

    /** A VAST wrapper whose VASTAdTagURI is the url. */
    private static String wrapper(String url) {
        return "<VAST version='3.0'><Ad id='w'><Wrapper><AdSystem>standin</AdSystem><VASTAdTagURI><![CDATA["
                + url + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    /** Restarts the stand-in on a copy of its data and returns the copy (whose media/ it serves). */
    private Path restartOnDataCopy() throws Exception {
        Path data = SdkTestSupport.data(copy -> { });
        server.stop();
        server = SdkTestSupport.serve(data);
        return data;
    }

    @Test
    public void aRequestIsAnsweredWithItsAdOrNoAds() throws Exception {
        Controller controller = init();
        AdRequest request = controller.getPlacement("1004").newAdRequest();
        assertEquals("received INFEED " + request.getId(), request(request));
        assertEquals("1004", sent(request).getJSONObject("ext").getJSONObject("dio").getString("placementId"));
        assertSame(request.getAd(), controller.getPlacement("1004").getAdRequestById(request.getId()).getAd());
        // A request is used once.
        assertEquals("noAds ErrorLoadingProviderMoreThanOnce", request(request));

        assertEquals("noAds ErrorNoDataInResponse", request(controller.getPlacement("1012").newAdRequest()));
    }

    @Test
    public void builderTargetingReachesTheRequest() throws Exception {
        Controller controller = init();
        AdRequest request = controller.getPlacement("1012").newAdRequestBuilder()
                .setCat(new ArrayList<>(List.of("IAB1")))
                .setContentId("episode-7")
                .setBidFloor(0.5)
                .setTagId("home-top")
                .setChildCompliant(CompliantState.YES)
                .setYob(1990)
                .setGender(Gender.F)
                .setBcat(new ArrayList<>(List.of("IAB25")))
                .setTmax(800)
                .setMediationPlatform(MediationPlatform.GAM)
                .build();
        request.setLabel(new String[]{"newsfeed"});
        request(request);

        JSONObject sent = sent(request);
        assertEquals("IAB1", sent.getJSONObject("app").getJSONArray("cat").getString(0));
        assertEquals("episode-7", sent.getJSONObject("app").getJSONObject("content").getString("id"));
        JSONObject imp = sent.getJSONArray("imp").getJSONObject(0);
        assertEquals(0.5, imp.getDouble("bidfloor"), 0);
        assertEquals("home-top", imp.getString("tagid"));
        assertEquals(1, sent.getJSONObject("regs").getInt("coppa"));
        assertEquals(1990, sent.getJSONObject("user").getInt("yob"));
        assertEquals("F", sent.getJSONObject("user").getString("gender"));
        assertEquals("IAB25", sent.getJSONArray("bcat").getString(0));
        assertEquals(800, sent.getInt("tmax"));
        JSONObject dio = sent.getJSONObject("ext").getJSONObject("dio");
        assertEquals(2, dio.getInt("mediationPlatform"));
        assertEquals("newsfeed", dio.getJSONArray("label").getString(0));
    }

    @Test
    public void anOrtbResponseLoadsAnAd() throws Exception {
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        assertEquals("loaded ortb-1", loadOrtb(placement, ortbResponse("ortb-1", "1004", null)));
        assertNotNull(placement.getAdRequestById("ortb-1").getAd());
    }

    @Test
    public void aMacroIsFilledWithAResponseIdThatHoldsAQuote() throws Exception {
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        String adm = adm("1004").replace("https://example.com]]></ClickThrough>", "https://example.com/?auction=${AUCTION_ID}&page=2]]></ClickThrough>");
        assertEquals("loaded say \"hi\"", loadOrtb(placement, ortbResponse("say \"hi\"", "1004", adm)));
        // The click URL's own query rides whole inside the click beacon's advertiserClickUrl.
        Uri clickUrl = Uri.parse(placement.getAdRequestById("say \"hi\"").getAd().getAdvertiserClickUrl());
        assertEquals("https://example.com/?auction=say \"hi\"&page=2", clickUrl.getQueryParameter("advertiserClickUrl"));
    }

    @Test
    public void aDemoAdIsPreparedFromItsResponseAndABadOneGivesNull() throws Exception {
        List<Ad> prepared = new ArrayList<>();
        Controller.uri = server.url();
        Controller.getInstance().getDemoAd(app, demo(new JSONObject(ortbResponse("demo-1", "1008", null)), prepared));
        assertTrue(runUntil(() -> prepared.size() == 1, 10000));
        assertEquals(AdUnitType.INTERSTITIAL, prepared.get(0).getAdUnitType());
        assertEquals("demo-1", prepared.get(0).getRequestId());

        Controller.getInstance().getDemoAd(app, demo(new JSONObject().put("id", "demo-2"), prepared));
        assertTrue(runUntil(() -> prepared.size() == 2, 10000));
        assertNull(prepared.get(1));
    }

    private static DemoOptions demo(JSONObject response, List<Ad> prepared) {
        return new DemoOptions() {
            @Override
            public AdUnitType getAdUnitType() {
                return AdUnitType.INTERSTITIAL;
            }

            @Override
            public JSONObject getDemoAdResponse() {
                return response;
            }

            @Override
            public void onDemoPrepared(Ad ad) {
                prepared.add(ad);
            }
        };
    }

    @Test
    public void iabConsentKeysReachRegsAndUser() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABTCF_TCString", "tc-1")
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABUSPrivacy_String", "1YNN")
                .commit();
        Controller controller = init();
        assertEquals("tc-1", controller.getIABConsentData().getString("IABTCF_TCString"));
        AdRequest request = controller.getPlacement("1012").newAdRequest();
        request(request);
        JSONObject regs = sent(request).getJSONObject("regs");
        JSONObject user = sent(request).getJSONObject("user");
        assertEquals(1, regs.getInt("gdpr"));
        assertEquals("1YNN", regs.getString("us_privacy"));
        assertEquals("tc-1", user.getString("consent"));
        assertEquals("tc-1", user.getJSONObject("ext").getString("consent"));

        // With GPP sections 2 (EU) and 6 (US), gdpr applies and consent comes from those sections.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABGPP_HDR_GppString", "gpp-1")
                .putString("IABGPP_GppSID", "2_6")
                .putString("IABGPP_2_String", "eu-2")
                .putString("IABGPP_6_String", "us-6")
                .putInt("IABTCF_gdprApplies", 0)
                .commit();
        assertEquals("0", controller.getIABConsentData().getString("IABTCF_gdprApplies"));
        request = controller.getPlacement("1012").newAdRequest();
        request(request);
        regs = sent(request).getJSONObject("regs");
        assertEquals("gpp-1", regs.getString("gpp"));
        assertEquals("[2,6]", regs.getJSONArray("gpp_sid").toString());
        assertEquals(1, regs.getInt("gdpr"));
        assertEquals("us-6", regs.getString("us_privacy"));
        assertEquals("eu-2", sent(request).getJSONObject("user").getString("consent"));
    }

    @Test
    public void consentSetAgainAfterTheAppClearsItsPreferencesReachesTheRequest() throws Exception {
        Controller controller = init();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "tc-2").commit();
        assertEquals("tc-2", controller.getIABConsentData().getString("IABTCF_TCString"));
        AdRequest request = controller.getPlacement("1012").newAdRequest();
        request(request);
        assertEquals("tc-2", sent(request).getJSONObject("user").getString("consent"));
    }

    @Test
    public void aKnownLocationIsSentAsDeviceGeo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        AdRequest request = init().getPlacement("1012").newAdRequest();
        request(request);
        JSONObject device = sent(request).getJSONObject("device");
        assertEquals(52.52, device.getJSONObject("geo").getDouble("lat"), 0);
        assertEquals(13.405, device.getJSONObject("geo").getDouble("lon"), 0);
        assertEquals(1, device.getInt("geofetch"));
    }

    @Test
    public void aFiveGConnectionIsSentAsFiveG() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);

        AdRequest request = init().getPlacement("1012").newAdRequest();
        request(request);
        // OpenRTB connection type 7: cellular 5G.
        assertEquals(7, sent(request).getJSONObject("device").getInt("connectiontype"));
    }

    @Test
    public void aRequestRebuiltFromJsonWithoutExtIsSentForItsPlacement() throws Exception {
        Controller controller = init();
        AdRequest request = new AdRequest("1004", "{\"id\":\"rebuilt-1\",\"tmax\":500}");
        controller.getPlacement("1004").addAdRequest(request);
        assertEquals("received INFEED rebuilt-1", request(request));
        assertEquals(500, sent(request).getInt("tmax"));
        assertEquals("1004", sent(request).getJSONObject("ext").getJSONObject("dio").getString("placementId"));
    }

    @Test
    public void aVastWrapperThatCannotBeFetchedFailsTheLoad() throws Exception {
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        String wrapper = "<VAST version='3.0'><Ad id='w'><Wrapper><AdSystem>standin</AdSystem><VASTAdTagURI><![CDATA["
                + server.url() + "/media/missing.xml]]></VASTAdTagURI></Wrapper></Ad></VAST>";
        assertEquals("failed ErrorParsing", loadOrtb(placement, ortbResponse("wrapper-1", "1004", wrapper)));
    }

    @Test
    public void aVastWrapperThatLeadsBackToItselfFailsTheLoad() throws Exception {
        Path data = restartOnDataCopy();
        Files.writeString(data.resolve("media/loop.xml"), wrapper(server.url() + "/media/loop.xml"));
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        assertEquals("failed ErrorParsing", loadOrtb(placement, ortbResponse("loop-1", "1004", wrapper(server.url() + "/media/loop.xml"))));
    }

    @Test
    public void aWrappedVastWhoseAttributesAreSplitAcrossLinesLoads() throws Exception {
        Path data = restartOnDataCopy();
        Files.writeString(data.resolve("media/wrapped.xml"), adm("1004").replace("delivery='progressive' type=", "delivery='progressive'\ntype="));
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        assertEquals("loaded wrapped-1", loadOrtb(placement, ortbResponse("wrapped-1", "1004", wrapper(server.url() + "/media/wrapped.xml"))));
    }

    @Test
    public void ofTwoMediaFilesWithoutDeliveryTheFittingMp4IsLoaded() throws Exception {
        InfeedPlacement placement = (InfeedPlacement) init().getPlacement("1004");
        String adm = new JSONObject(ortbResponse("", "1004", null)).getJSONArray("seatbid").getJSONObject(0)
                .getJSONArray("bid").getJSONObject(0).getString("adm");
        // The higher bitrate within limits is chosen; the other file does not exist.
        adm = adm.replaceAll("<MediaFiles>.*</MediaFiles>", "<MediaFiles>"
                + "<MediaFile type='video/mp4' bitrate='300'><![CDATA[" + server.url() + "/media/missing.mp4]]></MediaFile>"
                + "<MediaFile type='video/mp4' bitrate='600'><![CDATA[" + server.url() + "/media/video.mp4]]></MediaFile>"
                + "</MediaFiles>");
        assertEquals("loaded media-1", loadOrtb(placement, ortbResponse("media-1", "1004", adm)));
    }
}
