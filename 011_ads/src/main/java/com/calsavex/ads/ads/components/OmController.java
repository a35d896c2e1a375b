/*
 * Wraps the IAB Open Measurement SDK for the ads module. A lazily created singleton activates the
 * SDK once and keeps the partner identity and the measurement script text. It then builds ad
 * sessions for HTML WebView creatives and for native video views. init must run before the session
 * builders: until the SDK is active they return null, and the partner and script fields stay null.
 * Callers keep the returned AdSession and pass it back to impressionOccured. callVideoEvent
 * forwards player state to a MediaEvents object supplied by the caller.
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
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static OmController instance;
    /**
     * Text of the bundled measurement script, loaded once in init. It is injected into HTML markup
     * and passed to the native video session context.
     */
    private String scriptContent;
    /**
     * Partner identity set in init after a successful activation. Both session contexts are built
     * with it, so it is null until init has activated the SDK.
     */
    public Partner partner;

    private OmController() {
    }

    public static OmController getInstance() {
        if (instance == null) {
            instance = new OmController();
        }
        return instance;
    }

    /**
     * Reads the script as a classpath resource rather than an Android asset, and decodes it as
     * UTF-8 through the module's stream helper.
     */
    private String loadOmScript() {
        InputStream inputStream = getClass().getResourceAsStream("/scripts/omsdk-v1.js");
        String text = Utils.getStringFromStream(inputStream, Charset.forName("UTF-8"));
        return text;
    }

    /**
     * Identifies this integration to the SDK with a fixed name and version string.
     */
    private Partner createPartner() {
        return Partner.createPartner("Displayio", "4.8.0.2");
    }

    /**
     * Context for an HTML creative, where the WebView is the measured surface, with an empty
     * content URL and no custom reference data.
     */
    private AdSessionContext createSessionContext(WebView webView) {
        return AdSessionContext.createHtmlAdSessionContext(partner, webView, "", null);
    }

    /**
     * Maps a player event name to the matching MediaEvents call. Names not listed fall through the
     * switch and do nothing. evName must not be null, because a switch on a null String throws. An
     * IllegalStateException from any event is logged and swallowed, so a rejected event never
     * reaches the player.
     */
    public void callVideoEvent(MediaEvents mediaEvents, String evName, VideoPlayer player) {
        try {
            switch (evName) {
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
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'start' with volume " + player.getVolumeLevel());
                    // start needs the player's duration, cast to float, and its current volume. An
                    // IllegalArgumentException here is reported to the controller as a warning
                    // instead of being dropped.
                    try {
                        mediaEvents.start((float) player.getDuration(), player.getVolumeLevel());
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
                // Both mute and unmute report the player's current volume level, so the player
                // must already hold the new level when this runs.
                case "mute":
                case "unmute":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'volume change' with value " + player.getVolumeLevel());
                    mediaEvents.volumeChange(player.getVolumeLevel());
                    break;
            }
        } catch (IllegalStateException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage());
        }
    }

    /**
     * Activates the SDK with the application context, then loads the partner and script only when
     * this call activated it. If the SDK was already active, the fields are left as they are. If
     * activation does not take effect, the method returns with them unset. Any exception is
     * printed and swallowed, so callers get no signal beyond the later null sessions.
     */
    public void init(Context context) {
        try {
            if (!Omid.isActive()) {
                Omid.activate(context.getApplicationContext());

                //check if activation happened
                if (!Omid.isActive()) {
                    Log.e("com.calsavex.ads.ads", "Open Measurement SDK failed to activate");
                    return;
                }

                partner = createPartner();
                scriptContent = loadOmScript();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and starts a session that measures a WebView creative. Returns null without touching
     * the WebView when the SDK is inactive.
     */
    public AdSession createHtmlAdSession(WebView webView, View[] friendlyContainers) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }

        //prepare context
        AdSessionContext adSessionContext = createSessionContext(webView);

        //creating the ad session
        AdSessionConfiguration sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                Owner.NONE,
                true);

        // The configuration above makes native code the owner of impression events, matching
        // impressionOccured; display creatives have no media events.
        AdSession adSession = AdSession.createAdSession(sessionConfiguration, adSessionContext);
        // The WebView is registered as the measured view before obstructions are added and before
        // the session starts.
        adSession.registerAdView(webView);

        // Each non-null view in friendlyContainers is declared a friendly obstruction with purpose
        // NOT_VISIBLE, so it is not counted as covering the ad. A failure on one view is printed
        // and the loop moves on to the next.
        if (friendlyContainers != null) {
            for (View v : friendlyContainers) {
                try {
                    if (v != null) {
                        adSession.addFriendlyObstruction(v, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The session is started before it is returned, so callers only need to report events on
        // it.
        adSession.start();
        Log.i("com.calsavex.ads.ads", "OM session start");

        return adSession;
    }

    /**
     * Inserts the script text loaded in init into the ad markup through the SDK's ScriptInjector.
     * The assignment to the parameter affects only the returned value.
     */
    public String injectScriptContentIntoHtml(String htmlString) {
        return htmlString = ScriptInjector.injectScriptContentIntoHtml(scriptContent, htmlString);
    }

    /**
     * Builds a native video session. Each entry in verifications becomes a verification script
     * resource, a context pairs them with the partner and script text, and videoView is
     * registered. The session is returned without being started. The result is null when the SDK
     * is inactive or session creation throws IllegalArgumentException.
     */
    public AdSession createVideoAdSession(View videoView, JSONArray verifications, View[] friendlyContainers) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }
        AdSession adSession = null;
        List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        // Each entry is read as an object with vendorKey, url and params strings. An entry whose
        // url is missing or malformed throws MalformedURLException and is skipped. An empty params
        // string selects the form without vendor key or parameters: for example, {vendorKey:"v",
        // url:<valid URL>, params:""} yields a parameterless resource for that URL.
        for (int i = 0; i < verifications.length(); i++) {
            try {
                String vendorKey = verifications.optJSONObject(i).optString("vendorKey");
                URL verificationUrl = new URL(verifications.optJSONObject(i).optString("url"));
                String params = verifications.optJSONObject(i).optString("params");
                verificationScriptResources.add(params.isEmpty() ?
                        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(verificationUrl) :
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, verificationUrl, params));
                Log.i("com.calsavex.ads.ads", "OM adding verification resource - vendor:" + vendorKey +
                        " url:" + verificationUrl +" params" + params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        try {
            // Video configuration: native code owns both impression and media events, impressions
            // count only once the ad is viewable, and verification scripts are isolated.
            AdSessionConfiguration sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.VIEWABLE,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    true);

            // Native context carrying the script text and the collected verification resources,
            // with an empty content URL and no custom reference data, as in the HTML case.
            AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, scriptContent, verificationScriptResources, "", null);
            adSession = AdSession.createAdSession(sessionConfiguration, adSessionContext);
            adSession.registerAdView(videoView);
            Log.i("com.calsavex.ads.ads", "OM creating video ad session");
            if (friendlyContainers != null) {
                for (View v : friendlyContainers) {
                    try {
                        if (v != null) {
                            adSession.addFriendlyObstruction(v, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return adSession;
    }

    /**
     * Reports one impression for a session, and ignores a null session. When no AdEvents is
     * passed, one is created for the session. Any exception from creating it or from reporting the
     * impression is printed and swallowed.
     */
    public void impressionOccured(AdSession adSession, AdEvents adEvents) {
        if (adSession == null) {
            return;
        }
        try {
            AdEvents adEvents_ = adEvents == null ? AdEvents.createAdEvents(adSession) : adEvents;
            adEvents_.impressionOccurred();
            Log.i("com.calsavex.ads.ads", "OM impression event");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
