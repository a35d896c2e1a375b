package com.calsavex.ads.ads.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.tools.Utils;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.iab.omid.library.displayio.Omid;
import com.iab.omid.library.displayio.ScriptInjector;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;
import com.iab.omid.library.displayio.adsession.AdSessionConfiguration;
import com.iab.omid.library.displayio.adsession.AdSessionContext;
import com.iab.omid.library.displayio.adsession.CreativeType;
import com.iab.omid.library.displayio.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.displayio.adsession.ImpressionType;
import com.iab.omid.library.displayio.adsession.Owner;
import com.iab.omid.library.displayio.adsession.Partner;
import com.iab.omid.library.displayio.adsession.VerificationScriptResource;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Singleton manager, that responsible for OM SDK initialization and for building the current OM SDK session
 */
public class OmController {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static OmController instance;
    public Partner partner;
    private String scriptContent;


    private OmController() {}

    /**
     * Creates the single instance lazily on first use.
     */
    public static OmController getInstance() {
        if(instance == null) {
            instance = new OmController();
        }

        return instance;
    }

    /**
     * Reads the bundled OM SDK script from the classpath and decodes it as UTF-8.
     */
    private String loadScriptContent() {
        InputStream js = getClass().getResourceAsStream("/scripts/omsdk-v1.js");

        return Utils.getStringFromStream(js, Charset.forName("UTF-8"));
    }

    private Partner createPartner() {
        // Name and version reported to OM SDK as the integration partner for every session built
        // here.
        return Partner.createPartner("Displayio", "4.7.9.1");
    }

    private AdSessionContext createSessionContext(WebView webView) {
        // Uses the partner set by init, so init must have activated OM SDK first or the partner is
        // null.
        return AdSessionContext.createHtmlAdSessionContext(partner, webView, "", null);
    }

    /**
     * Notification about video events
     * @param mediaEvents The MediaEvents instance that is registered in the current OM SDK session
     * @param event name
     * @param vp The current VideoPlayer instance
     */
    public void callVideoEvent(MediaEvents mediaEvents, String event, VideoPlayer vp) {

        // An IllegalStateException from any event call is logged and dropped, so a rejected event
        // never reaches the video player.
        try {
            // event must not be null, because a switch on a null String throws
            // NullPointerException; unknown names fall through with no call.
            switch (event) {
                case "complete":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'complete'");

                    mediaEvents.complete();
                    break;
                case "pause":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'pause'");

                    mediaEvents.pause();
                    break;
                case "resume":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'resume'");

                    mediaEvents.resume();
                    break;
                case "start":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'start' with volume " + vp.getVolumeLevel());

                    // start checks its duration and volume arguments; if they are rejected, the
                    // error is reported as a warning and no start event is sent.
                    try {
                        mediaEvents.start((float) vp.getDuration(), vp.getVolumeLevel());
                    } catch (IllegalArgumentException e) {
                        Controller.getInstance().logError(e.getMessage(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelWarning);

                        e.printStackTrace();
                    }
                    break;
                case "firstQuartile":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'firstQuartile'");

                    mediaEvents.firstQuartile();
                    break;
                case "midpoint":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'midpoint'");

                    mediaEvents.midpoint();
                    break;
                case "thirdQuartile":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'thirdQuartile'");

                    mediaEvents.thirdQuartile();
                    break;
                case "skip":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'skip'");

                    mediaEvents.skipped();
                    break;
                // Both mute and unmute send the player's current volume, so vp must already hold
                // the new level when this runs.
                case "unmute":
                case "mute":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'volume change' with value " + vp.getVolumeLevel());

                    mediaEvents.volumeChange(vp.getVolumeLevel());
                    break;
            }
        } catch (IllegalStateException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage());
        }
    }

    /**
     * Activates OM SDK if it is not active yet and prepares the partner and the OM SDK script content.
     * @param context context whose application context is used for the activation
     */
    public void init(Context context) {
        // Activation and setup run only when OM SDK is not yet active; if it was already active,
        // partner and scriptContent are left as they are.
        try {
            if (!Omid.isActive()) {
                Omid.activate(context.getApplicationContext());

                // Checked again because activate can return without making OM SDK active; partner
                // and script are only set on success.
                if(!Omid.isActive()) {
                    Log.e("com.calsavex.ads.ads", "Open Measurement SDK failed to activate");
                } else {
                    partner = createPartner();
                    scriptContent = loadScriptContent();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Create AdSession that will be used for the regular Html Ad
     * @param webView The WebView to be used for this ad session
     * @param viewsToObstruct Views that can obstruct the webView
     * @return AdSession instance
     */
    public AdSession createHtmlAdSession(WebView webView, View[] viewsToObstruct) {

        // Returns null when OM SDK is inactive, so callers must handle a missing session.
        if(!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");

            return null;
        }

        AdSessionContext context = createSessionContext(webView);
        // The HTML display creative uses viewable impressions, the native side owns impression
        // events, display creatives have no media events, and verification scripts are isolated.
        AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, Owner.NONE,true);

        AdSession session = AdSession.createAdSession(config ,context);
        // The view is registered before start so that measurement covers it from the first event.
        session.registerAdView(webView);

        if(viewsToObstruct != null) {
            for (View v : viewsToObstruct) {
                if (v != null) {
                    try {
                        // Each obstruction is added in its own try, so one failure does not skip
                        // the rest.
                        session.addFriendlyObstruction(v, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        session.start();
        Log.i("com.calsavex.ads.ads", "OM session start");
        return session;
    }

    /**
     * Injects the OM SDK script to the specified html string
     * @param html string that will be prepended with the OM SDK script
     * @return prepended html string
     */
    public String injectScriptContentIntoHtml(String html) {

        // scriptContent is set only when init activated OM SDK.
        return ScriptInjector.injectScriptContentIntoHtml(scriptContent, html);
    }

    /**
     * Creates AdSession that will be used for the video ad
     * @param videoStub The view that will be registered in the session
     * @param verifications Array of verification resources nodes
     * @param viewsToObstruct Views that can obstruct the ad
     * @return AdSession instance
     */
    public AdSession createVideoAdSession(View videoStub, JSONArray verifications, View[] viewsToObstruct) {

        if(!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");

            return null;
        }

        List<VerificationScriptResource> resources = new ArrayList<>();

        // Each entry is parsed on its own; a malformed URL or rejected argument drops only that
        // entry.
        for(int i = 0;i < verifications.length(); i++) {
            try {
                String vendorKey = verifications.optJSONObject(i).optString("vendorKey");
                URL url = new URL(verifications.optJSONObject(i).optString("url"));

                String params = verifications.optJSONObject(i).optString("params");
                VerificationScriptResource resource;

                // optString returns an empty string for a missing key, so entries without params
                // use the variant that takes only the URL and ignores vendorKey.
                if(!params.isEmpty()) {
                    resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params);
                } else {
                    resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                }

                resources.add(resource);

                Log.i("com.calsavex.ads.ads", "OM adding verification resource - vendor:" + vendorKey + " url:" + url + " params" + params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        AdSessionConfiguration config;
        AdSession session = null;
        // If an IllegalArgumentException occurs, the session stays null. If it occurs after
        // creation, the session is returned partly set up.
        try {
            config = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, ImpressionType.VIEWABLE, Owner.NATIVE, Owner.NATIVE, true);

            session = AdSession.createAdSession(config, AdSessionContext.createNativeAdSessionContext(
                    partner, scriptContent, resources, "", null));
            session.registerAdView(videoStub);
            Log.i("com.calsavex.ads.ads", "OM creating video ad session");

            if(viewsToObstruct != null) {
                for (View v : viewsToObstruct) {

                    if (v != null) {
                        try {
                            session.addFriendlyObstruction(v, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Unlike the HTML session, this one is returned without start(); it may also be null.
        return session;
    }

    /**
     * Generates an AdEvents object attached to the passed session and send the impression event
     * @param adSession The current AdSession object to create the Events for
     * @param adEvents AdEvents object in case the current has been created before
     */
    public void impressionOccured(AdSession adSession, AdEvents adEvents) {
        // A null session makes this a no-op.
        if(adSession == null) {
            return;
        }

        // An AdEvents created here is not handed back to the caller, so later calls that pass null
        // create another one.
        if(adEvents == null) {
            try {
                adEvents = AdEvents.createAdEvents(adSession);
            } catch (Exception e) {
                e.printStackTrace();

                return;
            }
        }

        try {
            adEvents.impressionOccurred();
            Log.i("com.calsavex.ads.ads", "OM impression event");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
