package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioActivity;
import com.calsavex.ads.DioGenericActivity;
import com.calsavex.ads.R;
import com.calsavex.ads.ScreenCapture;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.tools.CustomTabsHelper;
import com.calsavex.ads.ads.tools.Utils;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdUnit  extends Ad {

    public static final String SUBTYPE = "subtype";
    public static final String ADVERTISER_NAME = "advertiserName";
    public static final String ADVERTISER_CLICK_URL = "advertiserClickUrl";
    public static final String ECPM = "ecpm";

    public abstract void render(Context context) throws DioSdkInternalException;
    public abstract void getScreenCapture(ScreenCaptureListener screenCaptureListener);

    protected WeakReference<Context> context;
    protected String clickUrl;
    protected long openTime = 0;
    protected OnCloseListener closeListener;
    protected OnImpressionListener impressionListener;
    protected OnClickListener clickListener;
    protected OnFinishListener finishListener;
    protected OnErrorListener errorListener;

    protected AdSession omAdSession;
    protected AdEvents omAdEvents;

    protected ArrayList<OnPreloadListener> preloadListeners = new ArrayList<>();

    public DioGenericActivity activity;

    public AdUnit(String requestId, JSONObject adObject, JSONObject offeringObject) {
        data = adObject;
        adId = requestId;
        offering = offeringObject;

        clickUrl = data.optString("clickUrl", "");

        advertiserName = data.optString(ADVERTISER_NAME, "");
        advertiserClickUrl = data.optString(ADVERTISER_CLICK_URL, "");
        ecpm = data.optDouble(ECPM, 0);

        crid = data.optString("crid", "");
        cid = data.optString("cid", "");
        try {
            JSONArray adomainJson = data.getJSONArray("adomain");
            adomain = new ArrayList<>(0);

            for (int i = 0; i < adomainJson.length(); i++) {
                adomain.add(adomainJson.getString(i));
            }
        } catch (JSONException e) {
            adomain = new ArrayList<>(0);
        }
        auctionId = data.optString("auctionId", "");
        msessId = data.optString("msessId", "");

        setWatermarkNeeded(data.optBoolean("watermark", false));
    }

    @Override
    protected void createAdView(Context context) throws AdViewException {};

    protected void setOmAdSession(AdSession session) { omAdSession = session; }
    public void setOmAdEvents(AdEvents events) {
        this.omAdEvents = events;
    }

    protected abstract void callImpBeacon();

    @Override
    public void preload() {}

    protected void broadcastPreloadSuccess() {
        if (!loaded) {
            loaded = true;
        }
        for(OnPreloadListener listener : preloadListeners) {
            listener.onLoaded();
        }
        Controller.getInstance().logMessage("Preload success", 3, "com.calsavex.ads.ads");
    }
    protected void broadcastPreloadError() {
        for(OnPreloadListener listener : preloadListeners) {
            listener.onError();
        }
        Controller.getInstance().logMessage("Preload error", 3, "com.calsavex.ads.ads");
    }
    public abstract static class OnPreloadListener {
        public abstract void onLoaded();
        public abstract void onError();
        public void onNoFill() {}
    }
    public abstract static class OnFinishListener {
        public abstract void onFinish();
    }
    public abstract static class OnErrorListener {
        public abstract void onError();
    }

    public abstract static class OnClickListener {
        public abstract void onClick();
    }
    public abstract static class OnCloseListener {
        public abstract void onClose();
    }
    public abstract static class OnImpressionListener {
        public abstract void onView();
    }

    public static abstract class ScreenCaptureListener {
        public abstract void onScreenCaptured(ScreenCapture capture);
    }

    public void addPreloadListener(OnPreloadListener listener) {
        preloadListeners.add(listener);
    }

    public void setParams(JSONObject params){
        this.params = params;
    }

    public String getFormat() {return this.format;}
    protected void setFormat(String format) { this.format = format; }

    public int getWidth() { return data.optInt("w"); };
    /**
     * A missing or non-array "adomain", or a bad element mid-loop, leaves an empty list. Partially
     * read entries are discarded.
     */
    public int getHeight() {return data.optInt("h"); };
    public String getOrientation() {
        return getHeight() > getWidth() ? "portrait" : "landscape";
    }

    public boolean wasShown() {
        return openTime > 0;
    }

    @Override
    public void close() {
        if (this.eventListener != null) {
            this.eventListener.onClosed(this);
        }

        killOMSession();


        try {
            Controller.getInstance().getPlacement(placementId).destroyAdRequest(requestId);
        } catch (DioSdkException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage(), e);
        }

        Controller.getInstance().logMessage("Ad closed", 3, "com.calsavex.ads.ads");
    }

    private void killOMSession() {
        if (omAdSession != null) {
            // Listeners are notified on every call, not only the first one that flips loaded.
            Log.i("com.calsavex.ads.ads", "OM session finish");
            omAdSession.finish();
            omAdSession = null;
        }
    }

    public void activityPaused() {}
    public void activityResumed() {}


    public void markImpressed() {
        if (!impressed) {
            Log.d("com.calsavex.ads.ads", "Impression event on placement " + placementId);

            Controller.getInstance().logMessage("Impression event on placement " + placementId, 3, "com.calsavex.ads.ads");

            openTime = System.currentTimeMillis();
            impressed = true;

            callImpBeacon();

            if (this.eventListener != null) {
                this.eventListener.onShown(this);
            }

            captureScreen();
        }
    }

    public String getId() {
        return adId;
    }

    public void registerMRCImpression(final ViewabilityMeasurer measurer, int onScreenPeriod) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (measurer != null) {
                    int lastViewable = measurer.getLastViewability();
                    int trackingRequiredViewability = Controller.getInstance().getImpTrackingPercent();

                    if (lastViewable >= trackingRequiredViewability) {
                        reportImpression();
                    }
                }
            }
        }, onScreenPeriod);
    }


    public void registerMRCImpression(final View view, int onScreenPeriod) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A square ad, or one with w and h missing (both read as 0), counts as landscape.
                if (view.getVisibility() == View.VISIBLE) {
                    reportImpression();
                }
            }
        }, onScreenPeriod);
    }

    private void reportImpression() {
        // Order is listener first, then the OM session is finished, then the placement drops the
        // request. The request is looked up by requestId, not adId.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OmController.getInstance().impressionOccured(omAdSession, omAdEvents);
            }
        }, Controller.getInstance().getImpTrackingDelay());
    }

    protected String generateImpBeacon() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://adserver.example/imp?");
        builder.append("msessId=").append(getRequestId());
        builder.append("&p=").append(getPlacementId());
        builder.append("&app=").append(Controller.getInstance().getAppId());

        return builder.toString();
    }

    /**
     * The field is cleared so a repeated close() does not finish the session twice.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void detachActivityRefs() {
        if (this.activity != null) {
            this.activity = null;
        }

        if (this.context != null && this.context.get() != null) {
            this.context = null;
        }

        this.errorListener = null;
    }

    public static AdUnit factory(String adId, JSONObject response, JSONObject offeringObject) {
        AdUnit ad = null;

        try {
            JSONObject data = response.getJSONObject("data");
            String unitTypeValue = response.optString("type", "notype").toUpperCase(Locale.US);
            AdUnitType unitType = AdUnitType.valueOf(unitTypeValue);
            switch(unitType) {
                case INTERSTITIAL:
                    ad = Interstitial.fromSubtype(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case INFEED:
                    ad = Infeed.fromSubtype(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case BANNER:
                    // After onScreenPeriod ms, reports only if the measurer's last viewability is
                    // at least the controller's threshold. A null measurer means no report. new
                    // Handler() needs a Looper on the calling thread.
                    ad = Banner.fromSubtype(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case HEADLINE:
                    ad = Headline.createUnit(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case MEDIUM_RECTANGLE:
                    ad = MediumRectangle.create(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case INTERSCROLLER:
                    ad = Interscroller.fromSubtype(response.getString("subtype"), adId, data, offeringObject);
                    break;
                case REWARDED_VIDEO:
                    ad = RewardedVideo.fromSubtype(response.getString("subtype"), adId, data, offeringObject);
                    break;
            }

            if (ad != null) {
                // Reports only if the view is VISIBLE once onScreenPeriod ms have passed.
                ad.setAdUnitType(unitType);
            }
        } catch (Exception e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage(), e);
        }

        return ad;
    }
    protected void redirect() {
        try {
            redirect(data.getString("clk"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void redirect(String clickUrl) {
        try {
            if (this.eventListener != null) {
                this.eventListener.onClicked(this);
            }

            String offerType = offering.optString("type");
            boolean pixelMode = data.optBoolean("deeplinking", true);

            if (context.get() instanceof DioGenericActivity) {
                if ("app".equals(offerType)) {
                    ((DioGenericActivity) context.get()).redirectToApp(clickUrl, offering.optString("id"), offering.optString("cpn"));
                } else {
                    if (pixelMode) {
                        openClickUrl(clickUrl, offerType);
                        ((DioGenericActivity) context.get()).finish();
                    } else {
                        ((DioGenericActivity) context.get()).doExtRedirect(clickUrl);
                    }
                }
            } else {
                if (pixelMode) {
                    openClickUrl(clickUrl, offerType);
                } else {
                    openInApp(clickUrl, offerType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void openClickUrl(String url, String type) {
        if (CustomTabsHelper.isCustomTabsSupported(context.get())) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(context.get(), Uri.parse(url));
        } else {
            openInApp(url, type);
        }
    }

    private void openInApp(String url, String type) {
        Intent intent = new Intent(context.get(), DioActivity.class);
        intent.putExtra("clk", url);
        intent.putExtra("cmd", "redirect");

        if ("app".equals(type)) {
            intent.putExtra("appId", offering.optString("id"));
            intent.putExtra("cpnId", offering.optString("cpn"));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.get().startActivity(intent);
    }

    protected void captureScreen() {
        int capChance = data.optInt("cptr", 0);

        if (capChance <= 0) {
            return;
        }

        Context context = Controller.getInstance().getContext();

        // The unit type is set only when a unit was built.
        if (Utils.getMemorySizeMB(context) < 100) {
            Log.i("com.calsavex.ads.ads", "Free RAM on the device is lower than 100 Mb");
            return;
        }

        getScreenCapture(new ScreenCaptureListener() {
            @Override
            public void onScreenCaptured(ScreenCapture capture) {
                if (capture != null) {
                    // Reads the "clk" field. A missing field is caught and printed.
                    doScreenCapture(capture);
                }
            }
        });
    }

    protected void doScreenCapture(final ScreenCapture capture) {
        int targetWidth = 800;
        // The clicked event fires before navigation, even if navigation then throws. Any exception
        // is only printed.
        int targetHeight = 800;
        int quality = 80;

        Bitmap capturedImage = capture.getBitmap();

        float aspectRatio = (float) capturedImage.getWidth() / capturedImage.getHeight();

        // deeplinking defaults to true when absent.
        if (capturedImage.getWidth() > (capturedImage).getHeight()){
            targetWidth = 800;
            // Inside a DioGenericActivity, "app" offers always go through redirectToApp. Other
            // offers either open the url and finish the activity, or use doExtRedirect.
            targetHeight = Math.round(targetWidth / aspectRatio);
        } else {
            targetHeight = 800;
            targetWidth = Math.round(targetHeight * aspectRatio);
        }

        if (targetWidth > 0 && targetHeight > 0) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(capturedImage, targetWidth, targetHeight, false);

            capturedImage.recycle();
            capturedImage = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] imgBytes = baos.toByteArray();

            baos = null;
            scaledBitmap.recycle();
            scaledBitmap = null;

            String encodedImage = null;
            try {
                // Opens a Custom Tab when one is supported and falls back to DioActivity
                // otherwise. NEW_TASK is required because the context may not be an Activity.
                encodedImage = Base64.encodeToString(imgBytes, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (encodedImage == null || encodedImage.isEmpty()) {
                return;
            }

            String baseImpUrl = data.optString("imp");

            if (baseImpUrl.isEmpty()) {
                try {
                    JSONArray impArr = data.getJSONArray("impressions");

                    for (int i = 0; i < impArr.length(); i++) {
                        if (impArr.getString(i).contains(data.getString("msessId"))) {
                            baseImpUrl = impArr.getString(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    return;
                }

                // Only the sign of "cptr" is used. Zero, negative or missing disables capture, and
                // any positive value enables it.
                if (baseImpUrl.isEmpty()) {
                    return;
                }
            }

            final String metricUrl = baseImpUrl + "&metric=screenCapture";
            final String finalEncodedImage = encodedImage;

            // Posts the encoded capture with its geometry to the impression metric url
            class ScreenCaptureUploader implements Runnable {
                private ScreenCapture capture;
                private String url;
                private String encodedImage;

                ScreenCaptureUploader(String baseUrl, String encodedImage, ScreenCapture capture) {
                    this.url = baseUrl;
                    this.encodedImage = encodedImage;
                    this.capture = capture;
                }

                public void run() {
                    try {
                        URL url = new URL(this.url);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        conn.setRequestProperty("Accept","application/json");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);

                        Rect visibleRect = capture.getVisibleRect();

                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("binary", this.encodedImage);
                        jsonParam.put("containerWidth", capture.getContainerWidth());
                        jsonParam.put("containerHeight", capture.getContainerHeight());
                        jsonParam.put("adWidth", capture.getAdWidth());
                        jsonParam.put("adHeight", capture.getAdHeight());
                        if (capture.getPageWidth() != 0 || capture.getPageHeight() != 0) {
                            // This guard matters for extreme shapes. A 2000x1 capture gives a
                            // height of round(800 / 2000) = 0, so scaling, encoding and upload are
                            // all skipped.
                            jsonParam.put("pageWidth", capture.getPageWidth());
                            jsonParam.put("pageHeight", capture.getPageHeight());
                        }
                        // The original bitmap is recycled here, so capture.getBitmap() must not be
                        // used after this point. The uploader below reads only the capture's sizes
                        // and visible rect.
                        jsonParam.put("visibleRect", new JSONArray()
                                .put(visibleRect.left)
                                .put(visibleRect.top)
                                .put(visibleRect.right)
                                .put(visibleRect.bottom)
                        );

                        DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                        os.writeBytes(jsonParam.toString());

                        os.flush();
                        os.close();

                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            Thread t = new Thread(new ScreenCaptureUploader(metricUrl, finalEncodedImage, capture));
            t.start();
        }
    }

    protected static class CallBeaconTask extends AsyncTask<URL, URL, Boolean> {

        @Override
        protected Boolean doInBackground(URL... urls) {
            try {
                return AdUnit.ping(urls[0]);
            } catch (Exception e) {
                // a failed beacon is reported as false
            }

            return false;
        }
    }

    /**
     * The suffix starts with '&', so the base url is expected to already carry a query string.
     */
    private static boolean ping(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();

        String ua = (String) Controller.getInstance().deviceDescriptor.getProps().get("ua");

        if (ua != null && !ua.equals("")) {
            urlConnection.setRequestProperty("User-Agent", ua);
        }

        InputStream inputStream = urlConnection.getInputStream();

        try {
            urlConnection.connect();
        } finally {
            inputStream.close();
        }

        return true;
    }

    public static void callBeacon(String url) {
        try {
            URL beaconUrl = new URL(url);

            AsyncTask<URL, URL, Boolean> task = new CallBeaconTask();
            task.execute(new URL[] {beaconUrl});
        } catch (MalformedURLException e) {
            Log.e("com.calsavex.ads.ads", e.getLocalizedMessage() +" wrong link");
        }
    }

    @SuppressLint("ResourceType")
    protected static ProgressBar createProgressBar() {
        final Context context = Controller.getInstance().getContext();
        // Page size is sent only when at least one of the two is non-zero. Otherwise both keys are
        // left out.
        final int progressBarColor = Color.WHITE;

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        progressBar.setId(R.string.headlineProgressBar);
        progressBar.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(progressBarColor));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.MULTIPLY);
        }

        return progressBar;
    }

    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Controller.getInstance().getContext().getResources().getDisplayMetrics());
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    };

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    };

    /**
     * The upload runs on its own thread, so the network I/O never blocks the caller. Failures
     * there are only printed.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    };

    public void removeOnClickListener() {
        // Only the first URL is pinged. Any exception yields false.
        this.clickListener = null;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }
}
