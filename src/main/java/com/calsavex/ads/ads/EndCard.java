/*
 * Builds an interstitial end card from the "endCard" section of an ad response and shows it as a
 * full-screen MRAID container. The constructor parses markup, click URL, size and impression URLs,
 * then writes markup and click URL back into the response JSON. showAd renders the container,
 * makes the window transparent and locks the current orientation. The container's open listener
 * starts the measurement session and fires impressions once. The close button, and the back key
 * once close is enabled, hide and close the ad.
 */
package com.calsavex.ads.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndCard extends Interstitial.InterstitialHtml {
    public static final String TAG = "END_CARD";
    public static final int SHOW_CLOSE_BUTTON_COUNTDOWN_IN_MILLIS = 5000;

    private String markup;
    private String clickUrl;
    private int width;
    private int height;

    private List<String> impressions = new ArrayList<>();

    /**
     * Values are assigned in order, so a missing "impressions" array leaves markup, click URL and
     * size set but no beacons. A missing "endCard" object leaves every field at its default. Both
     * errors are only printed or logged, never rethrown.
     */
    private void loadFromJson(String requestId, JSONObject jsonObject){
        try {
            JSONObject jo = jsonObject.getJSONObject("endCard");

            this.requestId = requestId;
            this.markup = jo.optString("markup", "");
            this.clickUrl = jo.optString("clickUrl", "");
            // Missing sizes default to 0.
            this.width = jo.optInt("w", 0);
            this.height = jo.optInt("h", 0);

            JSONArray impressions = jo.getJSONArray("impressions");
            for (int i = 0; i < impressions.length(); i++) {
                String imp = impressions.getString(i);
                this.impressions.add(imp);
            }

            Log.d(TAG, "EndCard Initialized");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "EndCard Initialize Error    ");
        }
    }

    /**
     * super runs before loadFromJson, so it sees the response without the "markup" and
     * "clickTracking" keys written below.
     */
    public EndCard(String requestId, JSONObject jsonObject, JSONObject placementJsonObject) {
        super(requestId, jsonObject, placementJsonObject);
        this.loadFromJson(requestId, jsonObject);
        try {
            // Overwrites top-level keys in the caller's JSON object, so later readers of that
            // object get the end card values.
            jsonObject.put("markup", this.markup);
            jsonObject.put("clickTracking", this.clickUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAd(Context ctx) {
        // ctx must be an Activity: an unloaded card just finishes it so the caller's flow moves
        // on.
        if(!loaded) {
            Log.d(TAG, "EndCard is not loaded, skipping EndCard ");
            ((Activity) ctx).finish();
            return;
        }

        context = new WeakReference<>(ctx);
        // Components are built before render. The window background and orientation lock follow
        // render, and a render failure finishes the activity instead.
        renderComponents(ctx);
        try {
            render(ctx);
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lockOrientation(activity);
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
            ((Activity) ctx).finish();
        }
    }

    @Override
    public void setupContainerFeatures() {
        // The 5000 ms closeButtonDelay hides the close button for the first five seconds.
        container.setFeature("closeButton", true);
        container.setFeature("rotate", false);
        container.setFeature("mraidAd", true);

        container.setOption("paddingY", 0);
        container.setOption("paddingX", 0);
        container.setOption("closeButtonDelay", SHOW_CLOSE_BUTTON_COUNTDOWN_IN_MILLIS);

        // Converts 5 dp to pixels; on a 3.0-density screen this is 15 px of padding around the
        // contained view.
        int padding = dpToPx(5);

        container.getLayout().setBackgroundColor(Color.BLACK);
        container.setOnCloseListener(new Container.OnCloseListener() {
            @Override
            public void onClose() {
                setViewable(false);
                setContainerState("hidden");
                closeAd();
            }
        });
        container.setOnOpenListener(new Container.OnOpenListener() {
            @Override
            public void onOpen() {
                // The session must exist before markImpressed, which passes omAdSession to the
                // impression call.
                setOmAdSession(OmController.getInstance().createHtmlAdSession(webView, container.getCloseButtonContainedView()));
                markImpressed();
            }
        });
        container.setOnCloseEnabledListener(new Container.OnCloseEnabledListener() {
            @Override
            public void onCloseEnabled() {
                // The back key stays disabled until the close button becomes available.
                if (activity == null) return;
                activity.setBackEnabled(true);

                WebView webView = getCurrentWebView();
                if (webView != null) {
                    webView.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down of BACK closes and consumes the event. Key-up and
                            // other keys return false and reach the WebView.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    setViewable(false);
                                    setContainerState("hidden");
                                    closeAd();
                                    return true;
                                }
                            }

                            return false;
                        }
                    });
                }
            }
        });

        View containedView = container.getContainedView();
        if (containedView != null) {
            containedView.setPadding(padding, padding, padding, padding);
            if (Build.VERSION.SDK_INT >= 16) {
                // Corner radius 15 and stroke 3 are in raw pixels, not dp, and the background is
                // only applied on API 16 and above.
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{Color.parseColor("#AAAAAA"), Color.parseColor("#DDDDDD")});
                shape.setCornerRadius(15);
                shape.setStroke(3, Color.parseColor("#000000"));
                shape.setColor(Color.WHITE);
                containedView.setBackground(shape);
            }
        }
    }

    public String getMarkup() {
        return markup;
    }

    /**
     * Keeps the current orientation family. Any value other than portrait, including undefined,
     * locks to landscape.
     */
    public void lockOrientation(Activity activity){
        int orientation = activity.getResources().getConfiguration().orientation;

        if(orientation== Configuration.ORIENTATION_PORTRAIT){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    public void unlockOrientation(Activity activity) {
        // Returns orientation choice to the system, undoing lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void markImpressed() {
        // The impressed flag makes repeated open events fire beacons, the measurement impression
        // and onShown only once.
        if(!impressed) {
            Log.d(TAG, "Impression event on placement " + placementId);
            openTime = System.currentTimeMillis();
            impressed = true;

            // CALL ALL IMPRESSION BEACON HERE
            callImpBeacon();
            OmController.getInstance().impressionOccured(this.omAdSession);
            if(this.eventListener != null) {
                this.eventListener.onShown(this);
            }
        }
    }

    @Override
    protected void callImpBeacon() {
        // Each stored URL is called in list order, duplicates included; an empty list sends
        // nothing.
        if(impressions.size() > 0) {
            for (String i : impressions) {
                this.callBeacon(i);
                Log.d(TAG, "Calling beacon for impression:  " + i);
            }
        }
    }

    @Override
    protected void callMetricTracking(String metric) {
        // metric must be non-null. "adLoad" is only logged here, and every other metric goes to
        // the superclass tracking.
        if(metric.equals("adLoad")) {
            Log.d(TAG, "Calling " + metric + " method on EndCard (no beacon)");
        } else {
            super.callMetricTracking(metric);
        }
    }

    /**
     * Replaces markup and click URL with a fixed sample but leaves impressions, size and requestId
     * as parsed.
     */
    public void initHtmlTestEndCard() {
        this.clickUrl = "https://adsdk.example";
        this.markup = "<html><body>\n" +
                "\t\t\t\t\t<script src=\"mraid.js\"></script>\n" +
                "\t\t\t\t\t<img id=\"img1\" src=\"https://cdn.adsdk.example/ctvbins/asset/static/320_480.jpeg\" width=\"100%\"/>\n" +
                "\t\t\t\t\t<script>\n" +
                "\t\t\t\t\t\tdocument.getElementById(\"img1\").addEventListener(\"touch\", function() {\n" +
                "\t\t\t\t\t\t    document.write(\"<img src=\\\"https://app.adsdk.example/click?msessId=5cbd9b3d7c77a&tls=19695406_43_20&p=5133\\\" />\");\n" +
                "\t\t\t\t\t\t    mraid.close(); \n" +
                "\t\t\t\t\t\t})\n" +
                "\t\t\t\t\t</script>\n" +
                "\t\t\t\t\t</body>\n" +
                "\t\t\t\t\t</html>";
    }

    public void initTestEndCard() {
        this.clickUrl = "https://adsdk.example";

        // The hidden image's onerror handler inserts mraid.js and a remote script tag before
        // itself. A random 0 to 99999 value is appended to that script's query.
        this.markup = "<img src=\"data:image/png,adtag\" style=\"display:none\" onerror=\"(function (a) {\n" +
                " var m = document.createElement('script');\n" +
                " m.src = 'mraid.js';\n" +
                " a.parentNode.insertBefore(m, a);\n" +
                " var s = document.createElement('script');\n" +
                " s.src = 'https://ads.adtag.example?g=38542&r='+Math.round(Math.random()*99999);\n" +
                " s.async = true;\n" +
                " a.parentNode.insertBefore(s, a);\n" +
                " })(this);\"/>";
    }
}
