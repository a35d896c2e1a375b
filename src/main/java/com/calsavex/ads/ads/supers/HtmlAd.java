/*
 * Shows an ad whose creative is HTML markup inside a web view, and acts as the MRAID bridge
 * between that page and the app. preload builds the web view and its frame layout, registers the
 * page error and page-finished listeners, sets the initial "loading" state and orientation
 * properties, then loads the markup. renderComponents runs later: it installs the tap filter and
 * click handler and, once the ad is loaded, renders the container, which fires viewableChange,
 * stateChange and ready to the page. Calls from the page come back through the MraidAd methods,
 * which report sizes in dp and answer through triggerEvent. Subclasses supply scaleWebView.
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
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.CustomWebView;
import com.calsavex.ads.ads.components.MraidAdController;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.tools.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HtmlAd extends AdUnit implements MraidAdController.MraidAd {

    /**
     * Last value sent by setViewable; the page-finished listener sends it again after a reload.
     */
    protected boolean  isViewable = false;
    /**
     * Set when renderWebView re-enables JavaScript and reloads, so the next page-finished replays
     * state and ready instead of reporting preload success again.
     */
    protected boolean  isReloading;
    /**
     * Once set, page-finished no longer reports preload success and adLoaded no longer marks the
     * ad loaded; preload clears it.
     */
    protected boolean  fallbackTriggered;
    protected boolean  mraidEnvCreated = false;
    public Container container;
    protected boolean mraidReadyEventTriggered = false;
    protected CustomWebView webView;
    protected FrameLayout adLayout;
    /**
     * Zero when the ad JSON has no "scaleWebviewToAd" key, because optInt is used.
     */
    protected final int scaleWebViewToAd;
    private final String markup;
    /**
     * MRAID state: "loading" from preload, "default" from renderWebView; replayed to the page
     * after a reload.
     */
    private String containerState;
    private JSONObject orientationProperties;
    /**
     * Makes logSslError report only the first SSL error of this instance.
     */
    private boolean sslErrorLogged;
    /**
     * Gate for redirects from the page: true blocks them, and only a short tap in the touch
     * listener clears it.
     */
    protected boolean disableFalseClick;
    public final static int MRC_DISPLAY_VIEWABLE_DURATION = 1000;

    /**
     * Only the markup and the scale flag are read here; the web view and layouts are built in
     * preload.
     */
    public HtmlAd(JSONObject ad) {
        super(ad);

        this.markup = ad.optString("markup");
        this.scaleWebViewToAd = ad.optInt("scaleWebviewToAd");
    }

    /**
     * Reuses the existing container or creates one for the current context, and attaches adLayout
     * only when the container holds no view yet.
     */
    private void setupContainer() {
        if (this.container == null) {
            this.container = new Container(this.context.get(), this);
        }

        if (this.container.getContainedView() == null) {
            container.setView(this.adLayout);
        }

        this.renderWebView();
    }

    /**
     * Order matters: the container is rendered before events are sent, and viewableChange and
     * stateChange go out before ready.
     */
    private void renderWebView() {
        this.webView.setBackgroundColor(Color.BLACK);
        this.container.render();

        // detachLayout turns JavaScript off, so the page is reloaded to run its scripts again;
        // isReloading makes the page-finished listener replay viewable, state and ready.
        if (!this.webView.getSettings().getJavaScriptEnabled()) {
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.isReloading = true;
            this.webView.reload();
        }
        this.setViewable(true);

        this.setContainerState("default");
        // Here "ready" fires once per instance. preload does not reset this flag. A reload re-sends
        // it from the page-finished listener. It is sent after viewableChange and stateChange so
        // the page sees both first.
        if (!mraidReadyEventTriggered) {
            this.triggerEvent("ready", new JSONArray());
            mraidReadyEventTriggered = true;
        }
    }

    /**
     * Redirects need a real tap: the touch listener opens the gate only on a quick tap, and the
     * click handler closes it again after each redirect.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void renderComponents() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            long lastTouchDownTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchDownTime = System.currentTimeMillis();
                        disableFalseClick = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // only a short tap allows the next redirect
                        if ((System.currentTimeMillis() - lastTouchDownTime) < 100) {
                            disableFalseClick = false;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                        disableFalseClick = true;
                        // Returning true consumes move and cancel events, so the web view does not
                        // receive them.
                        return true;
                }
                return false;
            }
        });

        // Runs only when the gate is open; it records the impression if none was counted yet,
        // fires the click beacon and redirects, then closes the gate so one tap gives at most one
        // redirect.
        webView.setExternalUrlClickListener((String mraid_url) -> {
            if (disableFalseClick) {
                return;
            }

            if (!impressed) {
                this.markImpressed();
            }
            this.callClickTracking();
            this.redirect(mraid_url);

            disableFalseClick = true;
        });

        // The container, and with it the ready event, is set up only after adLoaded marked the ad
        // loaded.
        if (this.loaded) {
            this.setupContainer();
        }

        this.scaleWebView();

        // The gate starts closed after rendering, so no redirect happens before the user taps.
        disableFalseClick = true;

        // Starts the OM session here only when omidStart is 1; setOmAdSession starts it at page
        // load when omidStart is 0.
        if (this.omAdSession != null && this.omidStart == 1) {
            try {
                this.omAdSession.start();
                Log.i("DIO_SDK", "OM session start");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("DIO_SDK", "Failed to start OM AdSession");
            }
        }
    }

    protected abstract void scaleWebView();

    @Override
    protected void callImpBeacons() {
        AdUnit.callBeacon(this.dioImpBeacon());
    }

    /**
     * Calls the callback exactly once: with null when the web view has no size or the container
     * has no layout, otherwise with a bitmap of the web view drawn at its own pixel size plus
     * container, view and content sizes.
     */
    @Override
    protected void getScreenCapture(ScreenCaptureListener callback) {
        if (this.webView != null
                && this.webView.getWidth() > 0
                && this.webView.getHeight() > 0
                && this.container != null
                && this.container.getLayout() != null) {

            Bitmap screenCapture = Bitmap.createBitmap(this.webView.getWidth(), this.webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenCapture);
            this.webView.draw(canvas);
            Point globalOffset = new Point();
            Rect globalVisibleRect = new Rect();
            this.container.getLayout().getGlobalVisibleRect(globalVisibleRect, globalOffset);

            ScreenCapture capture = new ScreenCapture(screenCapture,
                    this.container.getLayout().getWidth(),
                    this.container.getLayout().getHeight(),
                    this.webView.getWidth(),
                    this.webView.getHeight(),
                    this.webView.getContentWidth(),
                    this.webView.getContentHeight(),
                    Utils.subsRectOffset(globalVisibleRect, globalOffset));

            callback.onScreenCaptured(capture);
        } else {
            callback.onScreenCaptured(null);
        }
    }

    /**
     * JavaScript is turned off before the container is released; a later setupContainer creates a
     * new container, and renderWebView switches JavaScript back on with a reload.
     */
    public void detachLayout() {
        if (this.webView != null) {
            this.webView.getSettings().setJavaScriptEnabled(false);
        }

        if (this.container != null) {
            if (this.container.getContainedView() != null) {
                this.container.removeReferences();
            }
        }

        this.container = null;
    }

    protected void callClickTracking() {
        AdUnit.callBeacon(this.dioClickTrackingBeacon());

        Log.d("DIO_SDK", "calling click tracking beacon: " + this.dioClickTrackingBeacon());
    }

    protected void callMetricFallback() {
        // The fallback metric is the impression beacon URL with "&metric=fallback" appended.
        String fallbackBeacon = this.dioImpBeacon() + "&metric=fallback";
        Log.d("DIO_SDK", "calling fallback metric beacon on " + fallbackBeacon);

        AdUnit.callBeacon(fallbackBeacon);
    }

    /**
     * Resets the load, fallback and MRAID env flags, then builds everything on the application
     * context from Controller; any exception during setup is logged with its stack trace and
     * reported to listeners as a loading error.
     */
    @Override
    @SuppressLint("ResourceType")
    public void preload() {
        this.loaded = false;
        this.fallbackTriggered = false;
        this.mraidEnvCreated = false;

        Controller controller = Controller.getInstance();
        Context context = controller.getContext().getApplicationContext();

        this.container = new Container(context, this);
        try {
            this.webView = new CustomWebView(context);
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setTextZoom(100);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setLoadWithOverviewMode(true);
            // Geolocation is on only while the device permission is granted, and the page's prompt
            // gets that same answer without being retained.
            webSettings.setGeolocationEnabled(controller.isPermissionForDeviceGeoLocationGranted());
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            this.webView.setId(R.string.dioCustomWebView);
            this.webView.setVerticalScrollBarEnabled(false);
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.setPadding(0, 0, 0, 0);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, controller.isPermissionForDeviceGeoLocationGranted(), false);
                }
            });

            this.adLayout = new FrameLayout(context);
            this.adLayout.setId(R.string.dioAdContainerLayout);
            FrameLayout.LayoutParams wrvlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            wrvlp.setMargins(0, 0, 0, 0);
            this.webView.setLayoutParams(wrvlp);
            this.adLayout.addView(this.webView);

            // The web view fills the frame, and the frame takes the ad's own width and height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.getWidth(), this.getHeight());
            this.adLayout.setLayoutParams(lp);

            this.container.setView(adLayout);

            // A page error destroys the web view, closes the ad and reports a preload error.
            webView.addPageErrorListener(() -> {
                this.webView.destroy();
                this.close();
                broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Error loading web page")));

            });

            webView.addPageFinishedListener(() -> {
                // Preload success is reported on a page finish only when neither a fallback nor a
                // reload is in progress, and the OM session is created at that point with no
                // friendly obstructions.
                if (!fallbackTriggered && !isReloading) {
                    broadcastPreloadSuccess();
                    setOmAdSession(webView, null);
                }


                if (isReloading) {
                    isReloading = false;
                    setViewable(isViewable);
                    setContainerState(containerState);
                    triggerEvent("ready", new JSONArray());
                    return;
                }

            });

            // State and default orientation properties are set before MRAID is enabled and the
            // markup is loaded.
            this.containerState = "loading";
            this.orientationProperties = new JSONObject();
            try {
                this.orientationProperties.put("allowOrientationChange", true);
                this.orientationProperties.put("forceOrientation", "none");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            webView.enableMraid(this);
            webView.loadMarkup(this.markup);
            this.callMetricAdLoad();
        } catch (Exception e) {
            Writer buffer = new StringWriter();
            PrintWriter pw = new PrintWriter(buffer);
            e.printStackTrace(pw);

            controller.logError("preload ad error", buffer.toString(), ErrorLevel.ErrorLevelError);
            e.printStackTrace();
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, e));
        }
    }

    /**
     * Releases the container's references and drops the layout after the parent close.
     */
    @Override
    public void close() {
        super.close();
        if (this.container != null) {
            this.container.removeReferences();
        }

        if (this.adLayout != null) {
            this.adLayout.destroyDrawingCache();
            this.adLayout = null;
        }
    }

    @Override
    public boolean isFallbackTriggered() {
        return this.fallbackTriggered;
    }

    @Override
    public void setFallbackTriggered(boolean fallbackTriggered) {
        this.fallbackTriggered = fallbackTriggered;
        Controller.getInstance().logMessage("Fallback triggered", Log.DEBUG, "DIO_SDK");
    }

    @Override
    public Context getContext() {
        return this.context.get();
    }

    @Override
    public CustomWebView getCurrentWebView() {
        return this.webView;
    }

    /**
     * Injects window.MRAID_ENV with MRAID version, SDK name and SDK version; the script's result
     * is ignored, and the created flag is set only through setMraidEnvObjectCreated.
     */
    @Override
    public void createMraidEnvObject() {
        JSONObject mraidEnvObject = new JSONObject();
        try {
            mraidEnvObject.put("version", "3.0");
            mraidEnvObject.put("sdk", "com.calsavex SDK");
            mraidEnvObject.put("sdkVersion", Controller.getInstance().getVer());

            String script = "window.MRAID_ENV = " + mraidEnvObject.toString() + ";";

            this.webView.evaluateJavascript(script, value -> {

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMraidEnvObjectCreated() {
        return this.mraidEnvCreated;
    }

    @Override
    public void setMraidEnvObjectCreated(boolean state) {
        this.mraidEnvCreated = state;
    }

    /**
     * Unlike the click handler in renderComponents, this path does not check the tap gate or mark
     * an impression.
     */
    @Override
    public void openUri(Uri uri) {
        this.callClickTracking();
        this.redirect(uri.toString());
    }


    @Override
    public void playVideo(Uri uri) {
        return; //nothing to do here
    }

    /**
     * Example: stateChange with ["default"] becomes if(mraidController)
     * mraidController.triggerEvent("stateChange",["default"]); which the page ignores when it has
     * no mraidController.
     */
    @Override
    public void triggerEvent(String eventName, JSONArray params) {
        String script ="if(mraidController) mraidController.triggerEvent(\""
                + eventName
                + "\","
                + params.toString()
                + ");";


        // Posted so the script runs on the view's thread; an event fired while the web view is
        // gone or detached is dropped, not queued.
        this.webView.post(() -> {
            if (this.webView == null
                    || !this.webView.isAttachedToWindow()) {
                return;
            }

            this.webView.evaluateJavascript(script,
                    s -> {
                    });
        });
    }

    /**
     * Sends exposureChange with [percentage, {x, y, width, height, visibilityMark}], the rectangle
     * being the web view's visible part in dp; if any step throws, only the percentage is sent.
     */
    public void collectAndTriggerEvent(int percentage) {
        JSONArray params = new JSONArray();
        params.put(percentage);
        if (this.container != null && this.webView != null) {
            try {
                JSONObject properties = new JSONObject();
                Rect adUnitVisibleRect = new Rect();

                this.container.getLayout().getGlobalVisibleRect(adUnitVisibleRect);
                Rect wvRect = new Rect();
                this.webView.getGlobalVisibleRect(wvRect);

                int x = this.container.getDpFromPx(wvRect.left);
                int y = this.container.getDpFromPx(wvRect.top);
                int w = this.container.getDpFromPx(wvRect.width());
                int h = this.container.getDpFromPx(wvRect.height());

                properties.put("x", x);
                properties.put("y", y);
                properties.put("width", w);
                properties.put("height", h);

                // The mark is the percent of the web view's height that is hidden, negative when
                // the container's visible top is at or below the web view's. Example: 300 dp tall,
                // 150 dp visible, direction -1 gives -50; a zero height gives 0.
                int direction = adUnitVisibleRect.top >= wvRect.top ? -1 : 1;
                double visibilityMark =
                        direction * (this.webView.getHeight() == 0
                        ? 0
                        : (100 - (h * 100d) / this.container.getDpFromPx(this.webView.getHeight())));
                properties.put("visibilityMark", visibilityMark);
                params.put(properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.triggerEvent("exposureChange", params);
        }
    }

    /**
     * The error is posted first and then posted again by triggerEvent; params are [message,
     * action].
     */
    @Override
    public void triggerError(final String message, final String action) {
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                JSONArray params = new JSONArray();
                params.put(message);
                params.put(action);
                triggerEvent("error", params);
            }
        });
    }
    @Override
    public void setViewable(boolean isViewable) {
        this.isViewable = isViewable;
        this.triggerEvent("viewableChange", new JSONArray().put(isViewable));
    }

    @Override
    public boolean isViewable() {
        return this.isViewable;
    }

    @Override
    public void setContainerState(String state) {
        this.containerState = state;
        this.triggerEvent("stateChange", new JSONArray().put(this.containerState));
    }

    @Override
    public String getContainerState() {
        return this.containerState;
    }

    /**
     * Device screen size converted to dp; "{}" while there is no container.
     */
    @Override
    public String getScreenSize() {
        JSONObject sizeObject = new JSONObject();
        if (this.container != null) {
            int dpWidth = this.container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxWidth());
            int dpHeight = this.container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxHeight());
            try {
                sizeObject.put("width", dpWidth);
                sizeObject.put("height", dpHeight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sizeObject.toString();
    }

    /**
     * Current web view size in dp; "{}" when the container, its layout or the web view is missing.
     */
    @Override
    public String getMaxSize() {
        JSONObject sizeObject = new JSONObject();

        try {
            if (this.container == null
                    || this.container.getLayout() == null || this.webView == null) {
                return sizeObject.toString();
            }

            int width = this.container.getDpFromPx(this.webView.getWidth());
            int height = this.container.getDpFromPx(this.webView.getHeight());
            sizeObject.put("width", width);
            sizeObject.put("height", height);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sizeObject.toString();
    }

    /**
     * getLeft and getTop are relative to the parent view, so x and y are the web view's offset
     * inside its container, not screen coordinates.
     */
    @Override
    public String getCurrentPosition() {
        JSONObject positionObject = new JSONObject();
        try {
            if (this.container == null
                    || this.container.getLayout() == null || this.webView == null) {
                return positionObject.toString();
            }

            int x = this.container.getDpFromPx(this.webView.getLeft());
            int y = this.container.getDpFromPx(this.webView.getTop());
            positionObject.put("x", x);
            positionObject.put("y", y);
            int width = this.container.getDpFromPx(this.webView.getWidth());
            int height = this.container.getDpFromPx(this.webView.getHeight());
            positionObject.put("width", width);
            positionObject.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return positionObject.toString();
    }

    /**
     * Position and size of the container layout within its own parent, in dp; "{}" when there is
     * no layout.
     */
    @Override
    public String getDefaultPosition() {
        JSONObject positionObject = new JSONObject();
        try {
            if (this.container == null
                    || this.container.getLayout() == null){
                return positionObject.toString();
            }

            int x = this.container.getDpFromPx(this.container.getLayout().getLeft());
            int y = this.container.getDpFromPx(this.container.getLayout().getTop());
            positionObject.put("x", x);
            positionObject.put("y", y);

            int width = this.container.getDpFromPx(this.container.getLayout().getWidth()); ;
            int height = this.container.getDpFromPx(this.container.getLayout().getHeight());
            positionObject.put("width", width);
            positionObject.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return positionObject.toString();
    }

    /**
     * Size comes from the container layout; useCustomClose is always false and isModal always
     * true.
     */
    @Override
    public String getExpandProperties() {
        JSONObject expandPropObject = new JSONObject();
        try {
            if (this.container == null
                    || this.container.getLayout() == null){
                return expandPropObject.toString();
            }

            int width = this.container.getDpFromPx(this.container.getLayout().getWidth()); ;
            int height = this.container.getDpFromPx(this.container.getLayout().getHeight());

            expandPropObject.put("width", width);
            expandPropObject.put("height", height);
            expandPropObject.put("useCustomClose", false);
            expandPropObject.put("isModal", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return expandPropObject.toString();
    }

    /**
     * When the context is not an Activity, the failed cast is caught and the result has no
     * orientation and locked false.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public String getCurrentAppOrientation() {
        JSONObject orientationObject = new JSONObject();
        String orientation = null;
        boolean locked = false;

        Activity activity = null;

        try {
            activity = (Activity)this.getContext();
        } catch (Exception e){
            e.printStackTrace();
        }


        if (activity != null) {
            int currentOrientation = activity.getResources().getConfiguration().orientation;

            // Any other orientation leaves the value null, and put with a null value leaves the
            // key out.
            switch (currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = "portrait";
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = "landscape";
                    break;
            }

            // Any requested orientation other than unspecified or sensor counts as locked.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                locked = true;
            }
        }

        try {
            orientationObject.put("orientation", orientation);
            orientationObject.put("locked", locked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return orientationObject.toString();
    }

    @Override
    public String getPlacementType() {
        return this.adUnitType.getValue();
    }

    /**
     * Each key is stored and applied only while an activity is set; malformed JSON is ignored.
     * forceOrientation is applied last, so it wins:
     * {"allowOrientationChange":false,"forceOrientation":"none"} ends unlocked.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void setOrientationProperties(String properiesString) {
        try {
            JSONObject properties = new JSONObject(properiesString);
            try {
                if (properties.has("allowOrientationChange")
                        && this.activity != null) {
                    boolean allowOrientationChange
                            = properties.getBoolean("allowOrientationChange");

                    try {
                        this.orientationProperties.put("allowOrientationChange", allowOrientationChange);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!allowOrientationChange) {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }

                if (properties.has("forceOrientation")
                && this.activity != null) {

                    String forceOrientation = properties.getString("forceOrientation");

                    //NONE, LANDSCAPE, PORTRAIT
                    try {
                        this.orientationProperties.put("forceOrientation", forceOrientation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Any value other than "portrait" or "landscape", including "none", releases
                    // the requested orientation.
                    switch (forceOrientation){
                        case "portrait":
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;

                        case "landscape":
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;

                        default:
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            break;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void useCustomClose(boolean isCustomClose) {
        return;
    }

    @Override
    public void setExpandProperties(String expandProperties) {
        return;
    }

    @Override
    public String getOrientationProperties() {
        // Null until preload has set the defaults.
        return this.orientationProperties != null ? this.orientationProperties.toString() : null;
    }

    /**
     * Delayed container callbacks are cancelled before the hosting activity finishes; without an
     * activity nothing happens.
     */
    @Override
    public void closeAd() {
        if (this.activity != null) {
            if (this.container != null) {
                this.container.removeDelayedCallbacks();
            }
            this.activity.finish();
        }
    }

    @Override
    public void logSslError(String logMessage, String failedUrl) {
        if (this.sslErrorLogged) {
            return;
        }

        JSONObject passData = new JSONObject();
        try {
            passData.put("url", failedUrl);
            passData.put("placementId", this.placementId);
            passData.put("adId", this.requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The logged message also carries the ad's description; it is logged as a warning, not an
        // error.
        String fullMessage = "SslError: " + logMessage + " Url: " + failedUrl + ".  " + this.getDescription();
        Log.e("DIO_SDK", "SslError: " + logMessage);
        Controller.getInstance().logError(fullMessage, "", ErrorLevel.ErrorLevelWarning);
        this.sslErrorLogged = true;
    }

    /**
     * Ignored after a fallback, so renderComponents will not set up the container for an ad that
     * fell back.
     */
    @Override
    public void adLoaded() {
        if (!this.fallbackTriggered) {
            Log.d("DIO_SDK", "Mraid Ad call method adLoaded ");
            this.loaded = true;
        }
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    /**
     * Fires the click beacon; the false return is passed back to the MRAID controller.
     */
    @Override
    public boolean reportUserClick() {
        callClickTracking();
        return false;
    }

    /**
     * Marks the fallback, fires the fallback metric beacon and reports no fill to every preload
     * listener.
     */
    @Override
    public void fallback() {
        this.setFallbackTriggered(true);
        this.callMetricFallback();
        for (AdUnit.OnPreloadListener listener: this.preloadListeners) {
            listener.onNoFill();
        }
    }

    /**
     * Exposes the tap gate, so the MRAID controller can block redirects that did not come from a
     * quick tap.
     */
    @Override
    public boolean isRedirectDisabled() {
        return this.disableFalseClick;
    }

    @Override
    public void toggleSound(boolean isAudioOn) {

    }

    /**
     * Creates the HTML OM session only when Open Measurement is enabled, and starts it here only
     * when omidStart is 0.
     */
    protected void setOmAdSession(WebView currentWebView, View[] friendlyObstructions) {
        if (Controller.getInstance().getOpenMeasurementEnabled()) {
            this.omAdSession = OmController.getInstance().createHtmlAdSession(currentWebView, friendlyObstructions);

            if (omAdSession != null && this.omidStart == 0) {
                try {
                    this.omAdSession.start();
                    Log.i("DIO_SDK", "OM session start");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DIO_SDK", "Failed to start OM AdSession");
                }
            }
        }
    }
}
