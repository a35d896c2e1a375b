/*
 * Wraps the Open Measurement SDK behind a lazily created singleton. init activates the SDK, builds
 * the partner record and loads a bundled JavaScript resource. The two session builders then read
 * partner and scriptContent to create either an HTML display session tied to a WebView or a native
 * video session carrying verification script resources. Each builder registers the ad view and any
 * friendly obstructions, and returns the session or null when the SDK is inactive or a step fails.
 * Impressions and playback events are then forwarded through impressionOccurred and
 * callVideoEvent, and SDK exceptions are caught and printed rather than rethrown.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.models.VerificationScriptData;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.tools.Utils;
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OmController {

    /**
     * Single shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static OmController instance;

    /**
     * Partner identity passed into every ad session context; null until init has run successfully.
     */
    public Partner partner;

    /**
     * Text of the bundled script resource, read by init and used both for HTML injection and for
     * native video session contexts.
     */
    private String scriptContent;

    public static final String PARTNER_NAME = "Displayio";

    private OmController() {

    }

    /**
     * Creates the instance only when none exists, so every later call returns the same object
     * together with the fields init has set on it.
     */
    public static OmController getInstance() {
        if (instance == null) {
            instance = new OmController();
        }

        return instance;
    }

    /**
     * Loads the script from the classpath root rather than relative to this package, and decodes
     * it as UTF-8.
     */
    private String readScript() {

        InputStream scriptStream = this.getClass().getResourceAsStream("/scripts/omsdk-v1.js");

        return Utils.getStringFromStream(scriptStream, StandardCharsets.UTF_8);
    }

    /**
     * Translates an event name into a MediaEvents call in two steps: the name is first mapped to
     * an integer code, then the code selects the call, so "midpoint" becomes 5 and calls
     * midpoint(). duration is used only by start, and volumeLevel only by start and the
     * volume-change events. Any exception, including the one a null name raises in the string
     * switch, is caught by the outer handler and only printed.
     */
    public void callVideoEvent(MediaEvents mediaEvents, String evName, float duration, float volumeLevel) {
        try {
            // Stays -1 for an unrecognised name, which matches no case below, so the call then
            // does nothing.
            int evType = -1;

            switch (evName) {
                case "start":
                    evType = 3;
                    break;
                case "firstQuartile":
                    evType = 4;
                    break;
                case "midpoint":
                    evType = 5;
                    break;
                case "thirdQuartile":
                    evType = 6;
                    break;
                case "complete":
                    evType = 0;
                    break;
                case "pause":
                    evType = 1;
                    break;
                case "resume":
                    evType = 2;
                    break;
                case "skip":
                    evType = 7;
                    break;
                case "mute":
                    evType = 8;
                    break;
                case "unmute":
                    evType = 9;
                    break;
            }

            switch (evType) {
                case 0:
                    Log.i("DIO_SDK", "OM triggering video event 'complete'");
                    mediaEvents.complete();
                    break;
                case 1:
                    Log.i("DIO_SDK", "OM triggering video event 'pause'");
                    mediaEvents.pause();
                    break;
                case 2:
                    Log.i("DIO_SDK", "OM triggering video event 'resume'");
                    mediaEvents.resume();
                    break;
                case 3:
                    Log.i("DIO_SDK", "OM triggering video event 'start' with volume " + volumeLevel);

                    // start has its own handler so that its failure is also reported to the
                    // Controller as a warning, unlike the other events, which are only printed.
                    try {
                        mediaEvents.start(duration, volumeLevel);
                    } catch (Exception e) {
                        Controller.getInstance().logError(e.getMessage(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelWarning);
                        e.printStackTrace();
                    }

                    break;
                case 4:
                    Log.i("DIO_SDK", "OM triggering video event 'firstQuartile'");
                    mediaEvents.firstQuartile();
                    break;
                case 5:
                    Log.i("DIO_SDK", "OM triggering video event 'midpoint'");
                    mediaEvents.midpoint();
                    break;
                case 6:
                    Log.i("DIO_SDK", "OM triggering video event 'thirdQuartile'");
                    mediaEvents.thirdQuartile();
                    break;
                case 7:
                    Log.i("DIO_SDK", "OM triggering video event 'skip'");
                    mediaEvents.skipped();
                    break;
                // Mute and unmute are not distinguished here; both report volumeLevel as the new
                // volume, so the caller must pass the level after the change.
                case 8:
                case 9:
                    Log.i("DIO_SDK", "OM triggering video event 'volume change' with value " + volumeLevel);
                    mediaEvents.volumeChange(volumeLevel);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before either session builder or script injection, since it sets the fields they
     * read. Any exception is only printed, which can leave partner or scriptContent null.
     */
    public void init(Context context) {
        try {
            partner = Partner.createPartner(PARTNER_NAME, "5.5.3");

            scriptContent = readScript();

            // partner and scriptContent are set before this check, so a repeat call refreshes them
            // even when the SDK is already active and activation is skipped.
            if(Omid.isActive()) {
                return;
            }
            // Activation receives the application context, not the context that was passed in.
            Omid.activate(context.getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an HTML display session in four guarded stages (context, configuration, session, view
     * registration), each returning null with its own log message on failure. Returns null at once
     * when the SDK is not active.
     */
    public AdSession createHtmlAdSession(WebView webView, View[] friendlyObstructions) {

        if (Omid.isActive()) {
            AdSessionContext adSessionContext;

            try {
                adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DIO_SDK", "Failed to create OM AdSession Context");
                return null;
            }

            AdSessionConfiguration adSessionConfiguration;

            try {
                // Impressions are counted when viewable and are owned by the native side; no owner
                // is set for media events.
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                        ImpressionType.VIEWABLE,
                        Owner.NATIVE,
                        Owner.NONE,
                        true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DIO_SDK", "Failed to create OM AdSession Configuration");
                return null;
            }

            AdSession adSession;

            try {
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                Log.i("DIO_SDK", "OM creating display ad session");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DIO_SDK", "Failed to create OM AdSession");
                return null;
            }

            try {
                // If registration fails, the session already created is discarded and null is
                // returned.
                adSession.registerAdView(webView);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DIO_SDK", "OM Ad Session: Failed to register adView");
                return null;
            }

            // A null obstruction array is allowed; the session is returned with the ad view
            // registered but no obstructions.
            if (friendlyObstructions == null) {
                return adSession;
            }

            // Null entries are skipped and a failed add is only printed, so the remaining views
            // are still added with the NOT_VISIBLE purpose and no reason text.
            for (View friendlyObstruction : friendlyObstructions) {
                if (friendlyObstruction != null) {
                    try {
                        adSession.addFriendlyObstruction(friendlyObstruction, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return adSession;

        } else {
            Log.i("DIO_SDK", "Open Measurement SDK is not activated");
            return null;
        }
    }

    /**
     * Inserts the script loaded by init into the given markup; scriptContent is null if init has
     * not run or failed before reading it.
     */
    public String injectScriptContentIntoHtml(String markUp) {
        return ScriptInjector.injectScriptContentIntoHtml(scriptContent, markUp);
    }

    /**
     * Builds a native video session whose context carries the bundled script and one verification
     * resource per usable entry. verifications must not be null, since its size is read directly.
     * Returns null when the SDK is inactive.
     */
    public AdSession createVideoAdSession(View view, ArrayList<VerificationScriptData> verifications, View[] friendlyObstructions) {

        if (Omid.isActive()) {
            AdSession adSession = null;

            List<VerificationScriptResource> resources = new ArrayList<>();

            // Each entry is converted inside its own try, so an entry with a malformed URL or
            // other failure is skipped and the session is still built from the rest, possibly with
            // no resources at all.
            for (int i = 0; i < verifications.size(); i++) {
                try {
                    String vendorKey = verifications.get(i).getVendorKey();
                    URL url = new URL(verifications.get(i).getUrl());

                    String params = verifications.get(i).getParams();

                    VerificationScriptResource resource;

                    // A non-empty params string selects the form with vendor key and parameters;
                    // with null or empty params only the URL is used and the vendor key is
                    // dropped.
                    if (params != null && !params.isEmpty()) {
                        resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params);
                    } else {
                        resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                    }

                    resources.add(resource);

                    Log.i("DIO_SDK", "OM adding verification resource - vendor:" + vendorKey + " url:" + url + " params" + params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Configuration, context, session creation, view registration and obstructions share
            // one handler. If createAdSession succeeded, a later failure such as in registerAdView
            // still returns that session; earlier failures return null.
            try {
                // Both impressions and media events are owned by the native side, so playback
                // events for this session are sent by the app through callVideoEvent.
                AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO,
                        ImpressionType.VIEWABLE,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        true);

                AdSessionContext context = AdSessionContext.createNativeAdSessionContext(partner, scriptContent, resources, "", null);

                adSession = AdSession.createAdSession(config, context);

                adSession.registerAdView(view);

                Log.i("DIO_SDK", "OM creating video ad session");

                if (friendlyObstructions == null) {
                    return adSession;
                }

                // Same handling as the HTML path: null entries are skipped and individual failures
                // printed while the rest are still added.
                for (View friendlyObstruction : friendlyObstructions) {
                    if (friendlyObstruction != null) {
                        try {
                            adSession.addFriendlyObstruction(friendlyObstruction, FriendlyObstructionPurpose.NOT_VISIBLE, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return adSession;

        } else {
            Log.i("DIO_SDK", "Open Measurement SDK is not activated");
            return null;
        }
    }

    /**
     * Does nothing for a null session. When no AdEvents is supplied, a new one is created from the
     * session for this call only; it is not returned, so the caller cannot reuse it.
     */
    public void impressionOccurred(AdSession adSession, AdEvents adEvents) {
        if (adSession != null) {
            try {
                if (adEvents == null) {
                    adEvents = AdEvents.createAdEvents(adSession);
                }

                adEvents.impressionOccurred();

                Log.i("DIO_SDK", "OM impression event");

            } catch (Exception e) {
                Log.i("DIO_SDK", "OM Ad Session: Failed to register impression");
                e.printStackTrace();
            }
        }
    }
}
