package com.calsavex.ads.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioActivity;
import com.calsavex.ads.DioGenericActivity;
import com.calsavex.ads.ScreenCapture;
import com.calsavex.ads.ads.components.OmController;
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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdUnit extends Ad {

    private static byte[] encryptAes(byte[] key, byte[] data) throws Exception {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);

        return cipher.doFinal(data);
    }

    public abstract void getScreenCapture(ScreenCaptureListener screenCaptureListener);

    protected DioGenericActivity activity;
    protected WeakReference<Context> context;
    protected OnFinishListener finishListener;
    protected OnErrorListener errorListener;
    protected OnClickListener clickListener;
    protected OnCloseListener closeListener;
    protected OnImpressionListener impressionListener;

    protected ArrayList<OnPreloadListener> preloadListeners = new ArrayList<>();

    protected AdSession omAdSession;
    protected AdEvents omAdEvents;

    protected long openTime = 0;

    protected void setOmAdSession(AdSession adSession) {
        this.omAdSession = adSession;
    }

    public void setOmAdEvents(AdEvents omAdEvents) {
        this.omAdEvents = omAdEvents;
    }

    public AdUnit(String requestId, JSONObject data, JSONObject offering) {
        this.data = data;
        this.adId = requestId;
        this.offering = offering;

        if (data != null) {
            advertiserName = data.optString("advertiserName", "");
            advertiserClickUrl = data.optString("advertiserClickUrl", "");
            setWatermarNeeded(data.optBoolean("watermark", true));
        }
    }

    public static AdUnit factory(String requestId, JSONObject params, JSONObject offering) {
        AdUnit adUnit = null;
        String type = "";
        try {
            JSONObject data = params.getJSONObject("data");
            type = params.getString("type");
            switch (type.toLowerCase()) {
                case "infeed":
                    adUnit = Infeed.createForSubtype(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isInfeed = true;
                    }
                    break;
                case "interstitial":
                    adUnit = Interstitial.createForSubtype(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isInterstitial = true;
                    }
                    break;
                case "banner":
                    adUnit = Banner.createForSubtype(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isBanner = true;
                    }
                    break;
                case "interscroller":
                    adUnit = Interscroller.createAdUnit(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isInterscroller = true;
                    }
                    break;
                case "rewardedvideo":
                    adUnit = RewardedVideo.createForSubtype(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isRewardedVideo = true;
                    }
                    break;
                case "outstreamvideo":
                    adUnit = OutStreamVideo.createForSubtype(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isOutstreamVideo = true;
                    }
                    break;
                case "mediumrectangle":
                    adUnit = MediumRectangle.createByType(params.getString("subtype"), requestId, data, offering);
                    if (adUnit != null) {
                        adUnit.isMediumRectangle = true;
                    }
                    break;
            }


            if (adUnit != null) {
                adUnit.setPlacementType(type);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }

        return adUnit;
    }

    public abstract void render(Context ctx) throws DioSdkInternalException;

    public void preload() throws DioSdkInternalException {

    };

    protected void broadcastPreloadSuccess() {
        if (!loaded) {
            loaded = true;
        }

        for (OnPreloadListener l: preloadListeners) {
            l.onLoaded();
        }

        Controller.getInstance().logMessage("Preload success", 3, TAG);
    }

    protected void broadcastPreloadError() {
        for (OnPreloadListener l: preloadListeners) {
            l.onError();
        }

        Controller.getInstance().logMessage("Preload error", 3, TAG);
    }

    public void addPreloadListener(OnPreloadListener preloadListener) {
        this.preloadListeners.add(preloadListener);
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    protected void createAdView(Context ctx) throws AdViewException {

    }

    public String getFormat() {
        return format;
    }

    protected void setFormat(String format) {
        this.format = format;
    }

    public int getWidth() {
        return data.optInt("w");
    }

    public int getHeight() {
        return data.optInt("h");
    }

    public String getOrientation() {
        return getHeight() > getWidth() ? "portrait" : "landscape";
    }

    public boolean wasShown() {
        return openTime > 0;
    }

    public void close() {
        if (eventListener != null) {
            eventListener.onClosed(this);
        }

        if (omAdSession != null) {
            Log.i(TAG, "OM session finish");
            omAdSession.finish();
            omAdSession = null;
        }

        try {
            Controller.getInstance().getPlacement(this.placementId).destroyAdRequest(this.requestId);
        } catch (DioSdkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }


        Controller.getInstance().logMessage("Ad closed", 3, TAG);
    }

    public String getId() {
        return adId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void detachActivityRefs() {
        if (activity != null) {
            activity = null;
        }
        if (context != null && context.get() != null) {
            context = null;
        }
        errorListener = null;
    }

    protected void redirect() {
        try {
            redirect(data.getString("clk"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Controller.getInstance().getContext().getResources().getDisplayMetrics());
    }

    public static void callBeacon(String url) {
        try {
            URL trackUrl = new URL(url);
            new CallBeaconTask().execute(trackUrl);
        } catch (MalformedURLException e) {
            String message = e.getLocalizedMessage() + " wrong link";
            Log.e(TAG, message);
        }
    }

    public void activityPaused () {

    }

    public void activityResumed() {

    }

    public void markImpressed() {
        if (!impressed) {
            Log.d(TAG, "Impression event on placement " + this.placementId);
            Controller.getInstance().logMessage(
                "Impression event on placement " + this.placementId,
                    3,
                    TAG
            );
            this.openTime = System.currentTimeMillis();
            this.impressed = true;


            this.callImpBeacon();

            Handler m = new Handler();
            m.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OmController.getInstance().impressionOccured(omAdSession, omAdEvents);
                }
            }, Controller.getInstance().getImpTrackingDelay());

            if (eventListener != null) {
                eventListener.onShown(this);
            }

            captureScreen();
        }


    }

    protected void captureScreen() {
        if (!this.isCaptureEnabled()) {
            return;
        }

        if (Utils.getMemorySizeMB(Controller.getInstance().getContext()) < 100) {
            Log.i(TAG, "Free RAM on the device is lower than 100 Mb");
            return;
        }

        this.getScreenCapture(new ScreenCaptureListener() {
            @Override
            public void onScreenCaptured(ScreenCapture capture) {
                if (capture != null) doScreenCapture(capture);
            }
        });
    }

    protected void doScreenCapture(ScreenCapture screenCapture) {
        Bitmap bitmap = screenCapture.getBitmap();

        int maxResolution = 800;
        int quality = 80;
        float ratio = (float)bitmap.getWidth()/bitmap.getHeight();
        int width = maxResolution;
        int height = maxResolution;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            height = Math.round(width / ratio);
        } else {
            width = Math.round(height * ratio);
        }

        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        bitmap.recycle();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] encodedBinary = stream.toByteArray();
        resizedBitmap.recycle();

        String binary;
        try {
            byte[] aesKey = Base64.decode(data.getString("key"), Base64.NO_WRAP);

            byte[] encryptedBinary = encryptAes(aesKey, encodedBinary);

            binary = Base64.encodeToString(encryptedBinary, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return;
        }

        if (binary == null || binary.isEmpty()) {
            return;
        }


        String baseUrl;

        baseUrl = data.optString("imp");
        if (baseUrl.isEmpty()) {
           try {
               JSONArray impressionList = data.getJSONArray("impressions");
               for (int i = 0; i < impressionList.length(); i++) {
                   if (impressionList.getString(i).contains(data.getString("msessId"))) {
                       baseUrl = impressionList.getString(i);
                       break;
                   }
               }
           } catch(Exception ignored) {
               return;
           }
           if (baseUrl.isEmpty()) return;
        }

        String url = baseUrl + "&metric=screenCapture";

        class ScreenCaptureUploader implements Runnable {
            private String url;
            private String binary;
            private ScreenCapture capture;

            ScreenCaptureUploader(String url, String binary, ScreenCapture capture) {
                this.url = url;
                this.binary = binary;
                this.capture = capture;
            }

            @Override
            public void run() {
                try
                {
                    URL urlObject = new URL(url);

                    HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    urlConnection.setRequestProperty("Accept","application/json");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    Rect rect = capture.getVisibleRect();
                    JSONObject data = new JSONObject();
                    data.put("binary", binary);
                    data.put("containerWidth", capture.getContainerWidth());
                    data.put("containerHeight", capture.getContainerHeight());
                    data.put("adWidth", capture.getAdWidth());
                    data.put("adHeight", capture.getAdHeight());

                    if (capture.getPageWidth() != 0 || capture.getPageHeight() != 0) {
                        data.put("pageWidth", capture.getPageWidth());
                        data.put("pageHeight", capture.getPageHeight());
                    }
                    data.put(
                        "visibleRect",
                            new JSONArray()
                            .put(rect.left)
                            .put(rect.top)
                            .put(rect.right)
                            .put(rect.bottom)
                    );

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(data.toString());
                    wr.flush();
                    wr.close();

                    urlConnection.getResponseCode();
                    urlConnection.getResponseMessage();

                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        new Thread(new ScreenCaptureUploader(url, binary, screenCapture)).start();
    }

    private boolean isCaptureEnabled() {
        try {
            JSONObject placementData = Controller.getInstance().getPlacement(this.placementId).getData();
            if (!placementData.has("cptr")) return false;
            int capturePercentage = (int)placementData.get("cptr");
            if (capturePercentage < 1) return false;
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    protected void redirect(String url) {
        try {
            if (eventListener != null) {
              eventListener.onClicked(this);
            }
            String offeringType = offering.optString("type");

            if (this.context.get() instanceof DioGenericActivity) {
                if ("app".equals(offeringType)) {
                    ((DioGenericActivity) this.context.get()).redirectToApp(
                            url,
                            offering.optString("id"),
                            offering.optString("cpn")
                    );
                } else {
                    ((DioGenericActivity) this.context.get()).doExtRedirect(url);
                }
            } else {
                Intent redirectIntent = new Intent(this.context.get(), DioActivity.class);
                redirectIntent.putExtra("clk", url);
                redirectIntent.putExtra("cmd", "redirect");

                if ("app".equals(offeringType)) {
                    redirectIntent.putExtra("appId", offering.optString("id"));
                    redirectIntent.putExtra("cpnId",offering.optString("cpn"));
                }

                redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.get().startActivity(redirectIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void callImpBeacon();

    public void setOnFinishListener(OnFinishListener l) {
        this.finishListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        this.errorListener = l;
    }

    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    public void removeOnClickListener() {
        clickListener = null;
    }

    public void setOnCloseListener(OnCloseListener l) {
        this.closeListener = l;
    }


    protected static class CallBeaconTask extends AsyncTask<URL, URL, Boolean> {

        protected Boolean doInBackground(URL... trackUrl) {
            boolean result;

            try {
                result = pingUrl(trackUrl[0]);
                if (result) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

    }

    private static boolean pingUrl(URL trackUrl) throws IOException{
        URLConnection urlConnection = trackUrl.openConnection();
        String ua = (String) Controller.getInstance().deviceDescriptor.getProps().get("ua");
        if (ua != null && !ua.equals("")) {
            urlConnection.setRequestProperty("User-Agent", ua);
        }
        InputStream is = urlConnection.getInputStream();
        try {
            urlConnection.connect();
        } finally {
            is.close();
        }
        return true;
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

    public abstract static class ScreenCaptureListener {
        public abstract void onScreenCaptured(ScreenCapture capture);
    }
}
