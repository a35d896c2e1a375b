/*
 * Exposes an MRAID bridge to the ad's JavaScript through @JavascriptInterface methods that
 * delegate to an MraidAd implementation. JavaScript interface calls arrive on a WebView background
 * thread, so the methods that act (open, playVideo, close, fallback and the property setters) are
 * posted to the handler. Getters, supports, createCalendarEvent and adLoaded run directly on the
 * calling thread. createCalendarEvent parses a JSON event and launches a calendar insert intent,
 * and bad input is reported back to the ad through triggerError.
 */
package com.calsavex.ads.ads.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidAdController {
    /**
     * Both fields are set once in the constructor and used by every bridge method.
     */
    private MraidAd mraidAd;
    private Handler handler;

    public MraidAdController(Handler handler, MraidAd ad) {
        mraidAd = ad;
        this.handler = handler;
    }

    @JavascriptInterface
    public boolean supports(String parameter) {
        Context context = mraidAd.getContext();
        if (context == null) return false;

        switch (parameter) {
            case "sms":
            case "tel":
                return context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            case "calendar":
                return MraidHelper.isCalendarAvailable(context);
            case "storePicture":
                return MraidHelper.isStorePictureSupported(context);
            case "inlineVideo":
                // Inline video needs an Activity, because the helper checks the activity window's
                // hardware-acceleration flag.
                return context instanceof Activity &&
                        MraidHelper.isInlineVideoAvailable(
                        (Activity) context, mraidAd.getCurrentWebView()
                );
            case "location":
                return MraidHelper.isGPSLocationAccessAvailable(context);
            default:
                return false;
        }
    }


    @Deprecated
    @JavascriptInterface
    public boolean isViewable() {
        return mraidAd.isViewable();
    }

    @JavascriptInterface
    public boolean resize() {
        // Always reports success without changing anything.
        return true;
    }

    @JavascriptInterface
    public String getScreenSize() {
        return mraidAd.getScreenSize();
    }

    @JavascriptInterface
    public String getMaxSize() {
        return mraidAd.getMaxSize();
    }

    @JavascriptInterface
    public String getVersion() {
        return MraidConstants.MRAID_VERSION;
    }

    @JavascriptInterface
    public void open(final String uri) {
        // The URI string is parsed and opened on the handler's thread, not the JavaScript thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.openUri(Uri.parse(uri));
            }
        });
    }

    @JavascriptInterface
    public void playVideo(final String uri) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.playVideo(Uri.parse(uri));
            }
        });
    }

    @JavascriptInterface
    public void createCalendarEvent(String event) {
        try {
            JSONObject mraidEvent = new JSONObject(event);
            if(!mraidEvent.has("description") || !mraidEvent.has("start")) {
                mraidAd.triggerError("Unable to create calendar event: invalid parameters", "createCalendarEvent");
            } else {
                // Dates must match this minute-precision pattern with a zone offset; any start or
                // end that doesn't parse reaches the ParseException branch and an error event.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ");
                String start = mraidEvent.getString("start");
                try {
                    Date startDate = df.parse(start);
                    Date endDate = null;
                    if(mraidEvent.has("end")) {
                        endDate = df.parse(mraidEvent.getString("end"));
                    }

                    mraidEvent.getString("description");

                    Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                            .setType("vnd.android.cursor.item/event")
                            .putExtra("title", mraidEvent.getString("description"))
                            .putExtra("beginTime", startDate.getTime());
                    if (endDate != null) {
                        calendarIntent.putExtra("endTime", endDate.getTime());
                    }

                    if(mraidEvent.has("location")) {
                        calendarIntent.putExtra("eventLocation", mraidEvent.getString("location"));
                    }

                    if(mraidEvent.has("summary")) {
                        calendarIntent.putExtra("description", mraidEvent.getString("summary"));
                    }

                    try {
                        // An Activity context launches with request code 999. Any other context
                        // fails the cast and falls back to startActivity with
                        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from
                        // outside an Activity.
                        Activity activity = (Activity) mraidAd.getContext();
                        activity.startActivityForResult(calendarIntent, 999);
                    } catch (ClassCastException e) {
                        calendarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mraidAd.getContext().startActivity(calendarIntent);
                    }

                } catch (ParseException ex) {
                    mraidAd.triggerError("Unable to create calendar event: invalid parameters", "createCalendarEvent");
                }
            }
        }
        catch (JSONException e) {
            // Malformed JSON is logged and the ad receives an error event.
            e.printStackTrace();
            mraidAd.triggerError("Unable to create calendar event: invalid parameters", "createCalendarEvent");
        }
    }

    @JavascriptInterface
    public void close() {
        // The ad is marked not viewable and hidden before closeAd, all on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.setViewable(false);
                mraidAd.setContainerState(MraidConstants.MRAID_CONTAINER_HIDDEN_STATE);
                mraidAd.closeAd();
            }
        });
    }

    @JavascriptInterface
    public void unload() { }

    @Deprecated
    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose) {
        mraidAd.useCustomClose(useCustomClose);
    }

    @JavascriptInterface
    public String getPlacementType() {
        return mraidAd.getPlacementType();
    }

    @JavascriptInterface
    public String getState() {
        return mraidAd.getContainerState();
    }

    @JavascriptInterface
    public String getExpandProperties() {
        return mraidAd.getExpandProperties();
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        return mraidAd.getCurrentPosition();
    }

    @JavascriptInterface
    public void fallback() {
        // Applies the same hidden, not-viewable state as close, but then calls fallback instead of
        // closeAd.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.setViewable(false);
                mraidAd.setContainerState(MraidConstants.MRAID_CONTAINER_HIDDEN_STATE);
                mraidAd.fallback();
            }
        });
    }

    @JavascriptInterface
    public String getDefaultPosition() {
        return mraidAd.getDefaultPosition();
    }

    @JavascriptInterface
    public String getCurrentAppOrientation() {
        return mraidAd.getCurrentAppOrientation();
    }

    @JavascriptInterface
    public void setOrientationProperties(final String props) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.setOrientationProperties(props);
            }
        });
    }

    @JavascriptInterface
    public void setExpandProperties(final String props) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidAd.setExpandProperties(props);
            }
        });
    }

    @JavascriptInterface
    public String getOrientationProperties() {
        return mraidAd.getOrientationProperties();
    }

    @JavascriptInterface
    public void adLoaded() {
        // Runs directly on the JavaScript thread, unlike the posted actions.
        mraidAd.adLoaded();
    }

    /**
     * The contract the hosting ad implements. String getters are returned to JavaScript unchanged,
     * and triggerError carries a message plus the name of the failed action.
     */
    public interface MraidAd {
        Context getContext();
        WebView getCurrentWebView();
        void createMraidEnvObject();
        boolean isMraidEnvObjectCreated();
        void setMraidEnvObjectCreated(boolean mraidEnvObjectCreated);
        void openUri(Uri parse);
        void playVideo(Uri parse);

        void triggerEvent(String name, JSONArray args);

        void triggerError(String message, String action);

        void setContainerState(String state);

        void fallback();

        void setFallbackTriggered(boolean fallbackTriggered);

        boolean isFallbackTriggered();

        void setViewable(boolean viewable);

        void useCustomClose(boolean useCustomClose);

        boolean isViewable();

        String getContainerState();

        String getScreenSize();

        String getMaxSize();

        String getCurrentPosition();

        String getDefaultPosition();

        void setExpandProperties(String props);

        String getExpandProperties();

        String getPlacementType();

        String getCurrentAppOrientation();

        void setOrientationProperties(String props);
        String getOrientationProperties();

        void closeAd();

        void logSslError(String errorMessage, String url);

        void adLoaded();

        boolean isRedirectDisabled();
    }

    @JavascriptInterface
    public boolean isRedirectDisabled() {
        return mraidAd.isRedirectDisabled();
    }
}
