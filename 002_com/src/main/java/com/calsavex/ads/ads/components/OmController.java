/*
 * Wraps the Open Measurement SDK for the ad components as a lazily created singleton. It activates
 * the SDK once, builds measurement sessions for HTML and video creatives, and forwards playback
 * and impression events to them. init must run first, because it sets the shared partner and the
 * OM script text that both session factories and the HTML injector read; if activation fails those
 * fields stay null. Both session factories return null when the SDK is inactive, so callers must
 * check before using the session. Views such as close buttons are registered as friendly
 * obstructions so they do not count against the measured viewability.
 */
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

public class OmController {
    /**
     * Created on the first call to getInstance and reused for every later call.
     */
    private static OmController instance;
    /**
     * OM SDK JavaScript read from the bundled resource during init, and null until activation
     * succeeds. It is injected into HTML markup and passed to native video session contexts.
     */
    private String scriptContent;
    /**
     * Integration partner identity passed to every session context; set in init only when
     * activation succeeds.
     */
    public Partner partner;

    private OmController() {}

    public static OmController getInstance() {
        if (instance == null) {
            instance = new OmController();
        }
        return instance;
    }

    /**
     * Reads the script bundled on the classpath as UTF-8 text; called once from init, after
     * activation has been confirmed.
     */
    private String loadOmScript() {
        InputStream scriptStream = getClass().getResourceAsStream("/scripts/omsdk-v1.js");
        return Utils.getStringFromStream(scriptStream, Charset.forName("UTF-8"));
    }

    private Partner createPartner() {
        return Partner.createPartner("Displayio", "4.8.0.1");
    }

    /**
     * Binds the session to the given WebView, passing an empty string and null for the two
     * trailing optional arguments.
     */
    private AdSessionContext createSessionContext(WebView webView) {
        return AdSessionContext.createHtmlAdSessionContext(this.partner, webView, "", null);
    }

    /**
     * Activates the SDK with the application context rather than the caller's context, so no
     * Activity is held by the SDK. Partner and script are loaded only after activation is
     * confirmed. If the SDK is already active the whole block is skipped, so repeated calls keep
     * the first partner and script. Any exception is printed and swallowed, which leaves the
     * fields unset.
     */
    public void init(Context appContext) {
        try {
            if (!Omid.isActive()) {
                Omid.activate(appContext.getApplicationContext());
                // activate returns nothing, so the SDK state is read again to learn whether
                // activation took effect.
                if (!Omid.isActive()) {
                    Log.e("com.calsavex.ads.ads", "Open Measurement SDK failed to activate");
                } else {
                    this.partner = createPartner();
                    this.scriptContent = this.loadOmScript();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates, configures and starts a session for an HTML creative shown in a WebView, or returns
     * null when the SDK is inactive. Unlike the video path, this session is already started when
     * it is returned.
     */
    public AdSession createHtmlAdSession (WebView webView, View[] friendlyObstructions) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }
        AdSessionContext context = createSessionContext(webView);
        // HTML display creative with a viewable impression. Impression events are owned by native
        // code, display creatives have no media events, and verification scripts are isolated.
        AdSessionConfiguration sessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, Owner.NONE, true);
        AdSession adSession = AdSession.createAdSession(sessionConfig, context);
        // The WebView is the view whose on-screen visibility the session measures.
        adSession.registerAdView(webView);

        if (friendlyObstructions != null) {
            // Each obstruction is added inside its own try, so one failing view neither stops the
            // remaining views nor prevents the session from starting; null entries are skipped.
            for (View objView: friendlyObstructions) {
                try {
                    if (objView != null) {
                        adSession.addFriendlyObstruction(objView, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        // The session starts only after the ad view and all obstructions have been registered.
        adSession.start();
        Log.i("com.calsavex.ads.ads", "OM session start");

        return adSession;
    }

    /**
     * Inserts the OM script loaded in init into the given HTML, so the creative can reach the SDK;
     * this relies on init having set scriptContent.
     */
    public String injectScriptContentIntoHtml(String htmlHead) {
        return ScriptInjector.injectScriptContentIntoHtml(this.scriptContent, htmlHead);
    }

    /**
     * Builds a native video session whose verification scripts come from the JSON array, where
     * each entry is an object with vendorKey, url and params. An entry whose URL is malformed, or
     * which the SDK rejects, is logged and skipped, so three entries with one bad URL yield two
     * resources. The session is returned without being started. The result is null when the SDK is
     * inactive or when the configuration or context is rejected before the session exists.
     */
    public AdSession createVideoAdSession(View videoView, JSONArray videoVerificationsParam, View[] friendlyObstructions) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }
        List<VerificationScriptResource> verifications = new ArrayList<>();
        AdSession session = null;

        for (int i = 0; i < videoVerificationsParam.length(); i++) {
            try {
                String vendorKey = videoVerificationsParam.optJSONObject(i).optString("vendorKey");
                URL resourceUrl = new URL(videoVerificationsParam.optJSONObject(i).optString("url"));
                String params =  videoVerificationsParam.optJSONObject(i).optString("params");

                VerificationScriptResource verification;
                // optString gives an empty string for a missing key, so an entry without params
                // uses the factory that takes only the URL.
                if (!params.isEmpty()) {
                    verification = VerificationScriptResource
                            .createVerificationScriptResourceWithParameters(vendorKey, resourceUrl, params);
                } else {
                    verification = VerificationScriptResource
                            .createVerificationScriptResourceWithoutParameters(resourceUrl);
                }
                verifications.add(verification);
                Log.i("com.calsavex.ads.ads", "OM adding verification resource - vendor:" + vendorKey + " url:" + resourceUrl + " params" + params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        try {
            // For video, both impression and media events are owned by native code, whereas the
            // HTML session gives media events no owner.
            AdSessionConfiguration sessionConfig = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO,
                    ImpressionType.VIEWABLE,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    true);
            // The native context carries the script text and the collected verifications; the list
            // is empty when no entry parsed.
            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(this.partner,
                    this.scriptContent,
                    verifications,
                    "",
                    null);
            session = AdSession.createAdSession(sessionConfig, context);
            session.registerAdView(videoView);
            Log.i("com.calsavex.ads.ads", "OM creating video ad session");

            if (friendlyObstructions != null) {
                for (View objView: friendlyObstructions) {
                    try {
                        if (objView != null) {
                            session.addFriendlyObstruction(objView, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Maps an event name from the player onto the matching MediaEvents call; unknown names do
     * nothing. Both mute and unmute are sent as a single volume change carrying the player's
     * current volume, so the player must already reflect the new state. An IllegalStateException
     * from the SDK is logged instead of being thrown.
     */
    public void callVideoEvent(MediaEvents mediaEvents, String eventType, VideoPlayer videoPlayer) {
        try {
            switch (eventType) {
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
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'start' with volume " + videoPlayer.getVolumeLevel());
                    try {
                        // The duration is cast to float for the SDK. If the SDK rejects the
                        // duration or volume, a warning is reported to the controller and the
                        // remaining events still work.
                        mediaEvents.start((float) videoPlayer.getDuration(), videoPlayer.getVolumeLevel());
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
                case "mute":
                case "unmute":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'volume change' with value " + videoPlayer.getVolumeLevel());
                    mediaEvents.volumeChange(videoPlayer.getVolumeLevel());
                    break;
            }
        } catch (IllegalStateException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage());
        }
    }
    /**
     * Reports an impression on the session and ignores a null session. When no AdEvents object is
     * supplied, one is created for this call only, because the new instance is neither returned
     * nor stored.
     */
    public void impressionOccured(AdSession adSession, AdEvents adEvents) {
        if (adSession == null) {
            return;
        }

        try {
            if (adEvents == null) {
                adEvents = AdEvents.createAdEvents(adSession);
            }
            adEvents.impressionOccurred();
            Log.i("com.calsavex.ads.ads", "OM impression event");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
