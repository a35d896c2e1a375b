/*
 * Abstract base for ad units that render HTML markup in a web view and answer the MRAID bridge
 * through the MraidAd interface. preload builds the view tree (Container, then adLayout, then
 * webView), loads the markup and reports success in one of two ways: from the page-finished
 * listener, or from a countdown timer that polls the loaded flag set by adLoaded. renderComponents
 * must run after preload because it uses that webView. It installs the touch filter and click
 * handler and, once loaded, renders the container, sends the MRAID viewable, state and ready
 * events, and schedules auto-close. The MRAID getters return JSON strings in dp, and the setters
 * change the hosting activity's orientation, play video or close. All paths share the flags below
 * and the webView and container fields.
 */
package com.calsavex.ads.ads.supers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ScreenCapture;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.CustomWebView;
import com.calsavex.ads.ads.components.MraidAdController;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.VideoPlayer;
import com.calsavex.ads.ads.tools.Utils;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.AdEventListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HtmlAd extends AdUnit implements MraidAdController.MraidAd {
    public static final String TAG = "HtmlAd";

    /**
     * Holds the web view at index 0. addWatermark inserts the logo at index 1, so the logo sits
     * above the web view and below any view added later.
     */
    protected FrameLayout adLayout;
    /**
     * Created in preload, or again in renderContainer when null. detachLayout nulls it, and the
     * MRAID size getters then return "{}".
     */
    protected Container container;
    protected CustomWebView webView;
    private ImageView logoView;
    /**
     * Set when onAdRendered had to re-enable JavaScript and reload. While set, the page-finished
     * listener skips the preload success and afterwards replays the viewable, state and ready
     * events.
     */
    protected boolean isReloading;
    /**
     * Last value sent through setViewable, kept so it can be replayed after a reload.
     */
    protected boolean isViewable;
    /**
     * Reset in preload and otherwise changed only through setMraidEnvObjectCreated.
     */
    protected boolean mraidEnvCreated;
    /**
     * Once true, adLoaded is ignored, the page-finished listener stops reporting success and the
     * load timer cancels itself.
     */
    protected boolean fallbackTriggered;
    protected boolean mraidReadyEventTriggered;
    /**
     * Created at the end of a successful preload and posted by onAdRendered for auto-close. It is
     * removed when a web URL is clicked, and closeAd removes it and nulls it.
     */
    protected CloseAdRunnable closeAdRunnable;
    /**
     * Limits SSL error reporting to one report per instance.
     */
    private boolean sslErrorLogged;
    /**
     * Click gate read by the external-click listener and isRedirectDisabled. Down, move and cancel
     * events set it. Only an up event within 100 ms of the down clears it.
     */
    protected boolean disableFalseClick;

    /**
     * Comes from adLoadTimeoutMS. Zero selects the page-listener success path and a positive value
     * selects the countdown path in preload.
     */
    private int loadTimeoutMs;

    /**
     * Mirror of the last MRAID orientation settings. preload seeds it with change allowed and no
     * forced orientation.
     */
    private JSONObject orientationProperties;
    /**
     * MRAID state string: "loading" from preload, "default" once onAdRendered runs.
     */
    private String containerState;

    /**
     * Start of the current page load, used only to compute the one-time latency metric.
     */
    private long pageStartTime;
    private boolean latencyTracked;

    /**
     * optInt falls back to 0 when the key is missing or not numeric, so those ads use the
     * page-listener path.
     */
    public HtmlAd(String localId, JSONObject data, JSONObject offering) {
        super(localId, data, offering);
        loadTimeoutMs = data.optInt("adLoadTimeoutMS",0);
        if(loadTimeoutMs > 0){
            Log.d(TAG,"adLoaded Timeout detected " + loadTimeoutMs + " ms");
        }
    }

    /**
     * Fires every URL in the "impExtra" array. A missing array throws a JSONException, and a
     * non-string entry throws a ClassCastException. Both are caught and logged, and a failure
     * stops the remaining beacons, while the ones already called stay sent.
     */
    private void logExtraImpressionBeacons() {
        String beaconUrl;
        try {
            JSONArray extraBeacons = data.getJSONArray("impExtra");
            if (extraBeacons.length() > 0) {
                for (int i = 0; i < extraBeacons.length(); i++) {
                    beaconUrl = (String) extraBeacons.get(i);
                    callBeacon(beaconUrl);
                    Log.d(TAG, "Calling Extra impression beacon: " + beaconUrl);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get extra impression beacons  " + e);
        }
    }

    /**
     * Two paths. A null container (for example after detachLayout) gets a fresh Container with the
     * web view attached. An existing one is reused and re-attached only if it lost its view. Only
     * the reuse path adds the watermark, and both paths finish in onAdRendered.
     */
    private void renderContainer() {
        if (container == null) {
            container = new Container(context.get());
            attachWebViewToContainer();
            onAdRendered();
        } else {
            if (container.getContainedView() == null) {
                attachWebViewToContainer();
            }
            onAdRendered();
            if (isWatermarkNeeded) {
                addWatermark();
            }
        }
    }

    /**
     * A parentless web view is wrapped in a new FrameLayout sized by getWidth and getHeight.
     * Otherwise its current parent is reused, which after preload is adLayout; the cast expects
     * that parent to be a FrameLayout.
     */
    private void attachWebViewToContainer(){
        if(webView.getParent() == null) {
            FrameLayout layout = new FrameLayout(context.get().getApplicationContext());
            layout.addView(webView);
            layout.setLayoutParams(new FrameLayout.LayoutParams
                    (getWidth(), getHeight()));
            container.setView(layout);
        }else{
            container.setView((FrameLayout)webView.getParent());
        }
    }

    /**
     * Builds a 19 dp square logo with an 8 dp left margin. Interscroller ads get a 50 dp top
     * margin, and all other ads get 8 dp.
     */
    private void addWatermark() {
        int margin = AdUnit.dpToPx(8);
        int verticalPadding = AdUnit.dpToPx(1);
        int horizontalPadding = AdUnit.dpToPx(1);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AdUnit.dpToPx(19), AdUnit.dpToPx(19));
        layoutParams.gravity = Gravity.START;

        if (HtmlAd.this instanceof InterscrollerAdInterface) {
            layoutParams.setMargins(margin, AdUnit.dpToPx(50), margin, 0);
        } else {
            layoutParams.setMargins(margin, margin, 0, 0);
        }

        logoView = new ImageView(context.get().getApplicationContext());
        logoView.setImageResource(R.drawable.dio_logo_png);
        logoView.setBackgroundColor(Color.TRANSPARENT);
        logoView.setAlpha(130);
        logoView.setLayoutParams(layoutParams);
        logoView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        adLayout.addView(logoView,1);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void onAdRendered() {
        setupContainerFeatures();

        webView.setBackgroundColor(Color.BLACK);
        container.render();

        // JavaScript is off after detachLayout. It is turned back on and the page reloaded, and
        // isReloading makes the page-finished listener resend the events below to the new page.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            webView.getSettings().setJavaScriptEnabled(true);
            isReloading = true;
            webView.reload();
        }

        int closeOnTimeOutDelay = 0;
        setViewable(true);
        setContainerState("default");

        // Here the MRAID "ready" event fires at most once per instance, and this class never clears
        // the flag. A reload re-sends it from the page-finished listener.
        if (!mraidReadyEventTriggered) {
            triggerEvent("ready", new JSONArray());
            mraidReadyEventTriggered = true;
        }

        // Auto-close never fires before the close button can show. Example: xButtonAfter 2 and the
        // default countdown of 5 give 7000 ms. autoClose 5 (5000 ms) is at most that, so it
        // becomes 8000 ms. autoClose 10 stays 10000 ms, and autoClose 0 schedules nothing.
        int xBtnTimeOut = data.optInt("xButtonAfter", 0) * 1000;
        int xBtnCountDown = data.optInt("xButtonCountdown", 5) * 1000;

        xBtnTimeOut += xBtnCountDown;

        closeOnTimeOutDelay = data.optInt("autoClose", 0);
        closeOnTimeOutDelay *= 1000;
        if (closeOnTimeOutDelay > 0) {
            if (closeOnTimeOutDelay <= xBtnTimeOut) {
                closeOnTimeOutDelay = xBtnTimeOut;
                closeOnTimeOutDelay += 1000;
            }

            webView.postDelayed(closeAdRunnable, closeOnTimeOutDelay);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void renderComponents() {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setOnTouchListener(new View.OnTouchListener() {

            private long lastDownTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a quick tap counts as a click. Move and cancel events are consumed (true)
                // so the web view never gets them, and an up more than 100 ms after its down
                // leaves the gate closed.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lastDownTime = System.currentTimeMillis();
                        HtmlAd.this.disableFalseClick = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                        HtmlAd.this.disableFalseClick = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(System.currentTimeMillis() - lastDownTime < 100) {
                            HtmlAd.this.disableFalseClick = false;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Clicks are dropped while the gate is closed. A valid web URL cancels pending auto-close,
        // other schemes still redirect but leave it scheduled. An impression is marked first if
        // none was recorded.
        webView.setExternalUrlClickListener(clickedUrl -> {
            if (disableFalseClick) { // discard false click
                return;
            }

            if (android.util.Patterns.WEB_URL.matcher(clickedUrl).matches()) {
                webView.removeCallbacks(closeAdRunnable);
            }

            if (!impressed) {
                markImpressed();
            }

            callClickTracking();

            redirect(clickedUrl);
        });

        if (loaded) {
            renderContainer();
        }

        scaleWebView();

        // Closes the gate at the end of setup, so no click is accepted until a fresh quick tap.
        disableFalseClick = true;
    }

    /**
     * Hook for subclasses; it does nothing here. renderComponents calls it whether or not the
     * container was rendered.
     */
    protected void scaleWebView() {}

    @Override
    protected void callImpBeacon() {
        String imp;
        if ((imp = data.optString("imp")).length() > 0) {
            AdUnit.callBeacon(imp);
        } else {
            AdUnit.callBeacon(generateImpBeacon());
        }

        Log.d(TAG, "calling impression beacon: " + imp);

        logExtraImpressionBeacons();
    }

    @Override
    public void getScreenCapture(ScreenCaptureListener listener) {
        if (webView != null && webView.getWidth() > 0 && webView.getHeight() > 0 && container != null && container.getLayout() != null) {
            Bitmap returnedBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            webView.draw(canvas);

            Point p = new Point();
            Rect globalVisibleRect = new Rect();
            container.getLayout().getGlobalVisibleRect(globalVisibleRect, p);
            listener.onScreenCaptured(new ScreenCapture(returnedBitmap, container.getLayout().getWidth(), container.getLayout().getHeight(), webView.getWidth(), webView.getHeight(), webView.getContentWidth(), webView.getContentHeight(), Utils.subsRectOffset(globalVisibleRect, p)));
        } else {
            listener.onScreenCaptured(null);
        }
    }

    /**
     * Called first in every onAdRendered, before the container renders.
     */
    public abstract void setupContainerFeatures();

    /**
     * Disabling JavaScript here is what makes the next onAdRendered reload the page. Nulling the
     * container makes renderContainer build a new one.
     */
    public void detachLayout() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
        if (container != null && container.getContainedView() != null) {
            container.removeReferences();
        }

        container = null;
    }

    /**
     * Falls back to the impression beacon with "?imp" replaced by "?click". A generated URL
     * without that substring is called unchanged.
     */
    protected void callClickTracking() {
        String tracker = data.optString("clickTracking");
        if (!tracker.isEmpty()) {
            AdUnit.callBeacon(tracker);
        } else {
            AdUnit.callBeacon(generateImpBeacon().replace("?imp", "?click"));
        }
    }

    /**
     * Appends the metric to the impression URL, which must already carry a query string. Example:
     * "adLoad" gives imp + "&metric=adLoad". The latency call adds a second parameter, as in
     * "&metric=adLoadLatency&adLoadLatencyVal=1.2".
     */
    protected void callMetricTracking(String metricType) {
        String beacon = data.optString("imp");
        if (beacon.isEmpty()) {
            beacon = generateImpBeacon();
        }

        beacon += "&metric="+metricType;

        Log.d(TAG, "calling "+metricType+" metric beacon on " + beacon);
        AdUnit.callBeacon(beacon);
    }

    @SuppressLint("ResourceType")
    @Override
    public void preload() {
        loaded = false;
        fallbackTriggered = false;
        mraidEnvCreated = false;
        latencyTracked = false;

        Context ctx = Controller.getInstance().getContext().getApplicationContext();
        container = new Container(ctx);

        try {
            webView = new CustomWebView(ctx);
            webView.setId(R.string.dioCustomWebView);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setPadding(0, 0, 0, 0);

            adLayout = new FrameLayout(ctx);
            adLayout.setId(R.string.dioAdContainerLayout);

            FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wvParams.setMargins(0, 0, 0, 0);
            }

            webView.setLayoutParams(wvParams);
            adLayout.addView(webView);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (getWidth(), getHeight());
            adLayout.setLayoutParams(layoutParams);
            container.setView(adLayout);
            // A page error tears down the web view, closes the ad and reports a preload error.
            webView.addPageErrorListener(new CustomWebView.PageErrorListener() {
                @Override
                public void onPageError() {
                    webView.destroy();
                    close();
                    broadcastPreloadError();
                }
            });

            // Without a load timeout, success comes from page-finished events. Each finish that is
            // not a reload and comes before fallback broadcasts success.
            if(loadTimeoutMs == 0) {
                webView.addPageStartedListener(new CustomWebView.PageStartedListener() {
                    @Override
                    public void onPageStarted() {
                        pageStartTime = System.currentTimeMillis();
                    }
                });

                webView.addPageFinishedListener(new CustomWebView.PageFinishedListener() {
                    @Override
                    public void onPageFinished() {
                        // Example: a start at 10000 ms and a finish at 11234 ms give 1.234 s, sent
                        // as "1.2". Locale.US keeps the decimal point regardless of device locale.
                        double timeDiff = (System.currentTimeMillis() - pageStartTime) / 1000.0;
                        if (!latencyTracked) {
                            callMetricTracking(String.format(Locale.US, "adLoadLatency&adLoadLatencyVal=%.1f", timeDiff));
                            latencyTracked = true;
                        }
                        if (!fallbackTriggered && !isReloading) {
                            broadcastPreloadSuccess();
                        }

                        if (HtmlAd.this.isReloading) {
                            HtmlAd.this.isReloading = false;
                            setViewable(isViewable);
                            setContainerState(containerState);
                            triggerEvent("ready", new JSONArray());
                        }
                    }
                });
            } else {
                Log.d(TAG, "Waiting for ad response... Start countdown timer " + loadTimeoutMs + " ms.");

                // Polls every 100 ms. A tick stops the timer once fallback fired, and reports
                // success and stops as soon as loaded is set. If the time runs out unloaded, the
                // MraidAd fallback runs unless already triggered. Example: 3000 ms allows up to
                // about 30 checks.
                new CountDownTimer(loadTimeoutMs, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (fallbackTriggered) {
                            this.cancel();
                        }
                        if (loaded) {
                            broadcastPreloadSuccess();
                            this.cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (loaded) {
                            broadcastPreloadSuccess();
                        } else {
                            Log.d(TAG, "Ad failed to load by timeout. Fallback metric applied.");
                            MraidAdController.MraidAd mraidAd = HtmlAd.this;
                            if(!fallbackTriggered) {
                                mraidAd.fallback();
                            }
                        }
                    }
                }.start();
            }

            String adMarkup = data.optString("markup", "<html/>");

            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setLoadWithOverviewMode(true);

            // Set directly, with no stateChange event, because the page is not loaded yet.
            containerState = "loading";

            orientationProperties = new JSONObject();

            try {
                orientationProperties.put("allowOrientationChange", true);
                orientationProperties.put("forceOrientation", "none");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The MRAID bridge is enabled with this instance as its target before the markup is
            // loaded.
            this.webView.enableMraid(this);
            this.webView.loadMarkup(adMarkup);

            callMetricTracking("adLoad");
            // Reached only when every step above succeeded.
            closeAdRunnable = new CloseAdRunnable();
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Controller.getInstance().logError("preload ad error", errors.toString(), ErrorLevel.ErrorLevelError);
            e.printStackTrace();
            broadcastPreloadError();
        }
    }

    @Override
    public boolean isFallbackTriggered() {
        return fallbackTriggered;
    }

    @Override
    public void setFallbackTriggered(boolean value) {
        fallbackTriggered = value;
        Controller.getInstance().logMessage("Fallback triggered", Log.DEBUG, TAG);
    }

    @Override
    public Context getContext() {
        return context.get();
    }

    @Override
    public CustomWebView getCurrentWebView() {
        return webView;
    }

    @Override
    public void createMraidEnvObject() {
        JSONObject envObject = new JSONObject();

        try {
            envObject.put("version", "3.0");
            envObject.put("sdk", "com.calsavex SDK");
            envObject.put("sdkVersion", "4.8.0");

            String javascript = "window.MRAID_ENV = " + envObject.toString() + ";";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(javascript, new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {

                    }
                });

            } else {
                webView.loadUrl("javascript:" + javascript);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMraidEnvObjectCreated() {
        return mraidEnvCreated;
    }

    @Override
    public void setMraidEnvObjectCreated(boolean value) {
        mraidEnvCreated = value;
    }

    @Override
    public void openUri(Uri uri) {
        AdEventListener listener;
        if ((listener = eventListener) != null) {
            listener.onClicked(this);
        }

        callClickTracking();

        redirect(uri.toString());
    }

    @Override
    public void playVideo(Uri uri) {
        if (container.getLayout().findViewWithTag("videoPlayer") != null) {
            container.getLayout().removeView(container.getLayout().findViewWithTag("videoPlayer"));
        }

        final VideoPlayer videoPlayer = new VideoPlayer();
        videoPlayer.addOnStartListener(new VideoPlayer.OnStartListener() {
            @Override
            public void onStart() {
                activity.setBackEnabled(false);
            }
        });
        videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });
        videoPlayer.addOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(int codeMajor, int codeMinor, String errorMessage) {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });
        videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
            @Override
            public void onSkip()
            {   activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.stop();
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });

        videoPlayer.setFeature("showTimer", true);
        videoPlayer.setFeature("skippable", true);
        videoPlayer.setOption("skipAfter", 1);
        videoPlayer.setFeature("soundControl", true);
        videoPlayer.setFeature("continuous", true);
        videoPlayer.render(context.get());
        videoPlayer.getView().setTag("videoPlayer");
        videoPlayer.getView().setBackgroundColor(Color.BLACK);
        videoPlayer.setBackground(new ColorDrawable(Color.BLACK));
        videoPlayer.start(uri, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.getLayout().addView(videoPlayer.getView(), params);
        container.getContainedView().setVisibility(View.INVISIBLE);
        if (container.getCloseButtonContainedView() != null) {
            container.getCloseButtonContainedView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void triggerEvent(String eventName, JSONArray arguments) {
        String javascript = "if(mraidController) mraidController.triggerEvent(\"" + eventName + "\"," + arguments.toString()
                + ");";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + javascript);
        }
    }

    /**
     * Sends exposureChange with arguments [percent, {x, y, width, height, visibilityMark}], all
     * sizes in dp via the container. Nothing is sent when the container or web view is null. A
     * JSONException leaves only the percentage in the arguments.
     */
    public void collectAndTriggerEvent(int percentsOfVisibility) {
        JSONArray jsArgs = new JSONArray();
        jsArgs.put(percentsOfVisibility);
        JSONObject data;

        if (container != null && webView != null) {
            try {
                data = new JSONObject();
                Rect r = new Rect();
                container.getLayout().getGlobalVisibleRect(r);
                Rect r2 = new Rect();
                webView.getGlobalVisibleRect(r2);

                int x = container.getDpFromPx(r2.left);
                int y = container.getDpFromPx(r2.top);
                int width = container.getDpFromPx(r2.width());
                int height = container.getDpFromPx(r2.height());

                data.put("x", x);
                data.put("y", y);
                data.put("width", width);
                data.put("height", height);

                // signed share of the web view that is hidden, negative when cut off at the top
                double topDiff = r.top < r2.top ? 1 : -1;
                // Example: if the web view's height converts to 300 dp and its visible height is
                // 240 dp, this gives 100 - 240*100/300 = 20, so the mark is 20 or -20. A
                // zero-height web view gives 0.
                double topPercentage = webView.getHeight() == 0 ? 0 : (100 - (double) height * 100 / container.getDpFromPx(webView.getHeight()));
                data.put("visibilityMark", topDiff * topPercentage);
                jsArgs.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            triggerEvent("exposureChange", jsArgs);
        }
    }

    @Override
    public void triggerError(String msg, String action) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONArray jsArgs = new JSONArray();
                jsArgs.put(msg);
                jsArgs.put(action);
                triggerEvent("error", jsArgs);
            }
        });
    }

    @Override
    public void setViewable(boolean isViewable) {
        this.isViewable = isViewable;
        JSONArray arguments = new JSONArray();
        arguments.put(isViewable);
        triggerEvent("viewableChange", arguments);
    }

    @Override
    public boolean isViewable() {
        return isViewable;
    }

    @Override
    public void setContainerState(String state) {
        containerState = state;
        JSONArray arguments = new JSONArray();
        arguments.put(containerState);
        triggerEvent("stateChange", arguments);
    }

    @Override
    public String getContainerState() {
        return containerState;
    }

    @Override
    public String getScreenSize() {
        JSONObject data = new JSONObject();
        if (container != null) {
            int width = container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxWidth());
            int height = container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxHeight());

            try {
                data.put("width", width);
                data.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data.toString();
    }

    @Override
    public String getMaxSize() {
        JSONObject data = new JSONObject();
        try {
            if (container != null && container.getLayout() != null && webView != null) {
                int width = container.getDpFromPx(webView.getWidth());
                int height = container.getDpFromPx(webView.getHeight());

                data.put("width", width);
                data.put("height", height);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    @Override
    public String getCurrentPosition() {
        JSONObject data = new JSONObject();
        try {
            if (container != null && container.getLayout() != null && webView != null) {
                int x = container.getDpFromPx(webView.getLeft());
                int y = container.getDpFromPx(webView.getTop());

                data.put("x", x);
                data.put("y", y);

                int width = container.getDpFromPx(webView.getWidth());
                int height = container.getDpFromPx(webView.getHeight());

                data.put("width", width);
                data.put("height", height);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    @Override
    public String getDefaultPosition() {
        JSONObject data = new JSONObject();
        try {
            if (container != null && container.getLayout() != null) {
                int x = container.getDpFromPx(container.getLayout().getLeft());
                int y = container.getDpFromPx(container.getLayout().getTop());

                data.put("x", x);
                data.put("y", y);

                int width = container.getDpFromPx(container.getLayout().getWidth());
                int height = container.getDpFromPx(container.getLayout().getHeight());

                data.put("width", width);
                data.put("height", height);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    @Override
    public String getExpandProperties() {
        JSONObject data = new JSONObject();
        try {
            if (container != null && container.getLayout() != null) {
                int width = container.getDpFromPx(container.getLayout().getWidth());
                int height = container.getDpFromPx(container.getLayout().getHeight());

                data.put("width", width);
                data.put("height", height);
                data.put("useCustomClose", false);
                data.put("isModal", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    @Override
    public void setExpandProperties(String expandData) {

    }

    @Override
    public AdUnitType getAdUnitType() {
        return adUnitType;
    }

    @Override
    public String getCurrentAppOrientation() {
        String orientation = null;
        boolean locked = false;

        switch (activity.getOrientation()) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;
        }

        if (((Activity) activity).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
                ((Activity) activity).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            locked = true;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("orientation", orientation);
            data.put("locked", locked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void setOrientationProperties(String data) {
        try {

            JSONObject properties = new JSONObject(data);
            if (properties.has("allowOrientationChange") && activity != null) {
                boolean allow = properties.getBoolean("allowOrientationChange");

                try {
                    this.orientationProperties.put("allowOrientationChange", allow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!allow) {
                    ((Activity) this.activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    ((Activity) this.activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }

            if (properties.has("forceOrientation") && activity != null) {
                String forceOrientation = properties.getString("forceOrientation");

                try {
                    this.orientationProperties.put("forceOrientation", forceOrientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (forceOrientation) {
                    case "portrait":
                        ((Activity) this.activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    case "landscape":
                        ((Activity) this.activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        ((Activity) this.activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getOrientationProperties() {
        return orientationProperties != null ? orientationProperties.toString() : null;
    }

    @Override
    public void closeAd() {
        if (activity != null) {

            if(webView != null && closeAdRunnable != null) {
                webView.removeCallbacks(closeAdRunnable);
                closeAdRunnable = null;
            }

            if (container != null) {
                container.removeDelayedCallbacks();
            }

            ((Activity) activity).finish();
        }
    }

    @Override
    public void logSslError(String sslMessage, String errorUrl) {
        if (sslErrorLogged) {
            return;
        }

        JSONObject metadata = new JSONObject();
        try {
            metadata.put("url", errorUrl);
            metadata.put("placementId", placementId);
            metadata.put("adId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG,"SslError: " + sslMessage);
        Controller.getInstance().logError("SslError: " + sslMessage, "", metadata, ErrorLevel.ErrorLevelWarning);
        sslErrorLogged = true;
    }
    @Override
    public void adLoaded() {
        if(!fallbackTriggered) {
            Log.d(TAG, "Mraid Ad call method adLoaded ");
            loaded = true;
        }
    }

    @Override
    public boolean isRedirectDisabled() {
        return this.disableFalseClick;
    }

    @Override
    public void toggleSound(boolean mute) {

    }

    /**
     * Creates an Open Measurement HTML session for the web view and the friendly obstruction
     * views, but only when Open Measurement is enabled.
     */
    protected void setOmAdSession(WebView webview, View [] friendlyObstructionViews) {
        if (Controller.getInstance().getOpenMeasurementEnabled()) {
            super.setOmAdSession(OmController.getInstance().createHtmlAdSession(webview, friendlyObstructionViews));
        }
    }

    /**
     * Holds the outer ad and calls closeAd when the delay that onAdRendered posted runs out.
     */
    private class CloseAdRunnable implements Runnable  {

        final HtmlAd ad;

        private CloseAdRunnable() {
            ad = HtmlAd.this;
        }

        @Override
        public void run() {
            ad.closeAd();
        }
    }

    public static final int MRC_DISPLAY_VIEWABLE_DURATION = 1000;

}
