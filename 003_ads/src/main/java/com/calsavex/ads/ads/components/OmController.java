/*
 * Wraps the Open Measurement SDK for ad tracking through one lazily created shared instance. init
 * activates the SDK and then caches a partner identity and a JavaScript script read from a bundled
 * resource. HTML ads get that script injected into their markup and a session built over their
 * WebView. Video ads get a native session built from JSON verification entries. Callers then
 * report load and impression through impressionOccured and playback through callVideoEvent. The
 * session methods return null while the SDK is inactive, so init must run first.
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
     * Created on the first getInstance call and reused afterwards, so partner and omScript are
     * shared by every caller.
     */
    private static OmController instance;

    /**
     * Null until init activates the SDK; both session contexts are built from it.
     */
    public Partner partner;

    /**
     * Filled by init together with partner; it is injected into HTML markup and also handed to
     * native video session contexts.
     */
    private String omScript;

    private OmController() {
    }

    public static OmController getInstance() {
        if (instance == null) {
            instance = new OmController();
        }

        return instance;
    }

    /**
     * The path is absolute on the classpath, and the stream is decoded as UTF-8 by Utils.
     */
    private String readOmSdkScript() {
        InputStream omSdkJsStream = getClass().getResourceAsStream("/scripts/omsdk-v1.js");

        return Utils.getStringFromStream(omSdkJsStream, Charset.forName("UTF-8"));
    }

    private Partner createPartner() {
        return Partner.createPartner("Displayio", "4.6.3.3");
    }

    /**
     * Passes an empty string and null for the two optional trailing arguments of the HTML context.
     */
    private AdSessionContext createHtmlSessionContext(WebView webView) {
        return AdSessionContext.createHtmlAdSessionContext(partner, webView, "", null);
    }

    /**
     * Maps the player's string event names onto MediaEvents calls, and any name not listed is
     * ignored. An IllegalStateException thrown by the SDK, such as for an event sent in the wrong
     * session state, is logged and not rethrown.
     */
    public void callVideoEvent(MediaEvents adEvents, String evName, VideoPlayer videoPlayer) {
        try {
            switch (evName) {
                case "complete":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'complete'");
                    adEvents.complete();
                    break;
                case "pause":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'pause'");
                    adEvents.pause();
                    break;
                case "resume":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'resume'");
                    adEvents.resume();
                    break;
                case "start":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'start' with volume " + videoPlayer.getVolumeLevel());

                    // Duration is cast to float and sent with the current volume. If the SDK
                    // rejects these arguments, the error goes to the controller as a warning and
                    // the start event is skipped.
                    try {
                        adEvents.start((float) videoPlayer.getDuration(), videoPlayer.getVolumeLevel());
                    } catch (IllegalArgumentException e) {
                        Controller.getInstance().logError(e.getMessage(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelWarning);
                        e.printStackTrace();
                    }
                    break;
                case "firstQuartile":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'firstQuartile'");
                    adEvents.firstQuartile();
                    break;
                case "midpoint":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'midpoint'");
                    adEvents.midpoint();
                    break;
                case "thirdQuartile":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'thirdQuartile'");
                    adEvents.thirdQuartile();
                    break;
                case "skip":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'skip'");
                    adEvents.skipped();
                    break;
                // Both mute and unmute report the player's current volume, so the player must have
                // applied the change before this call.
                case "mute":
                case "unmute":
                    Log.i("com.calsavex.ads.ads", "OM triggering video event 'volume change' with value " + videoPlayer.getVolumeLevel());

                    adEvents.volumeChange(videoPlayer.getVolumeLevel());
                    break;
            }
        } catch (IllegalStateException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when the SDK is already active. Activation uses the application context so the
     * SDK does not keep a reference to a short-lived Activity.
     */
    public void init(Context context) {
        try {
            if (!Omid.isActive()) {
                Omid.activate(context.getApplicationContext());

                // Checked again because activate can fail without throwing; partner and script are
                // loaded only after a confirmed activation.
                if (!Omid.isActive()) {
                    Log.e("com.calsavex.ads.ads", "Open Measurement SDK failed to activate");
                } else {
                    partner = createPartner();
                    omScript = readOmSdkScript();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a display session that counts an impression once the ad is viewable. Impressions are
     * owned natively and there is no media events owner. The session is started before it is
     * returned, so the caller gets a live session.
     */
    public AdSession createHtmlAdSession(WebView webView, View[] registeredViews) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }

        AdSessionContext context = createHtmlSessionContext(webView);

        AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                Owner.NONE,
                true);

        AdSession adSession = AdSession.createAdSession(configuration, context);
        adSession.registerAdView(webView);

        // Each non-null view becomes a friendly obstruction so it does not count against
        // viewability; a view that fails is skipped and the rest are still added.
        if (registeredViews != null) {
            for (View view : registeredViews) {
                if (view != null) {
                    try {
                        adSession.addFriendlyObstruction(view, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        adSession.start();

        Log.i("com.calsavex.ads.ads", "OM session start");

        return adSession;
    }

    /**
     * Uses the script cached by init.
     */
    public String injectScriptContentIntoHtml(String markUp) {
        return ScriptInjector.injectScriptContentIntoHtml(omScript, markUp);
    }

    /**
     * Unlike the HTML session, this one is returned without start being called. The JSON array
     * must be non-null because its length is read directly.
     */
    public AdSession createVideoAdSession(View video, JSONArray verificationScriptResources, View[] registeredViews) {
        if (!Omid.isActive()) {
            Log.i("com.calsavex.ads.ads", "Open Measurement SDK is not activated");
            return null;
        }

        AdSession adSession = null;

        List<VerificationScriptResource> scriptResources = new ArrayList<>();

        // Entries are read by index, and optString yields an empty string for a missing key. A
        // missing url therefore throws MalformedURLException, so only that entry is dropped while
        // the others are kept.
        for (int i = 0; i < verificationScriptResources.length(); i++) {
            try {
                String vendorKey = verificationScriptResources.optJSONObject(i).optString("vendorKey");
                URL url = new URL(verificationScriptResources.optJSONObject(i).optString("url"));
                String params = verificationScriptResources.optJSONObject(i).optString("params");

                scriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params));

                Log.i("com.calsavex.ads.ads", "OM adding verification resource - vendor:" + vendorKey + " url:" + url + " params" + params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Both impressions and media events are owned natively, so playback must be reported from
        // code through callVideoEvent.
        try {
            CreativeType creativeType = CreativeType.VIDEO;
            ImpressionType impressionType = ImpressionType.VIEWABLE;
            Owner impressionOwner = Owner.NATIVE;
            Owner mediaEventsOwner = Owner.NATIVE;
            boolean isolateVerificationScripts = true;

            AdSessionConfiguration adSessionConfiguration =
                    AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, impressionOwner,
                            mediaEventsOwner, isolateVerificationScripts);

            // The cached script and the collected resources go into a native context, with an
            // empty string and null for the optional trailing arguments.
            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(partner, omScript, scriptResources, "", null);

            adSession = AdSession.createAdSession(adSessionConfiguration, context);

            adSession.registerAdView(video);

            Log.i("com.calsavex.ads.ads", "OM creating video ad session");

            if (registeredViews != null) {
                for (View view : registeredViews) {
                    if (view != null) {
                        try {
                            adSession.addFriendlyObstruction(view, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Stays null if configuration or context creation threw IllegalArgumentException.
        return adSession;
    }


    /**
     * A null session is ignored. A missing AdEvents is created from the session, and then loaded
     * and impressionOccurred are sent in that order. They sit in separate try blocks so that a
     * failed loaded call does not stop the impression call.
     */
    public void impressionOccured(AdSession adSession, AdEvents adEvents) {
        if (adSession == null) {
            return;
        }

        try {
            if (adEvents == null) {
                adEvents = AdEvents.createAdEvents(adSession);
            }

            adEvents.loaded();

            Log.i("com.calsavex.ads.ads", "OM loaded event");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adEvents.impressionOccurred();

            Log.i("com.calsavex.ads.ads", "OM impression event");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
