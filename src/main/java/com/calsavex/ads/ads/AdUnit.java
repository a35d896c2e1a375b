/*
 * Shared base for the concrete ad formats. It reads size, screen-capture and OM settings from the
 * response, and its factory picks a subclass from adUnitType. Preload results fan out to
 * registered OnPreloadListeners. markImpressed fires the impression beacons, onShown and an
 * optional screen-capture metric only once. close notifies the listener, finishes the OM session
 * and destroys the ad request in the controller. Clicks notify the listener, then open the URL in
 * a Custom Tab or through the redirect activity. Tracking URLs all derive from dioImpBeacon, so
 * the request, placement and app ids are built in one place.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioInterstitialActivity;
import com.calsavex.ads.DioVideoInterstitialActivity;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.service.BeaconService;
import com.calsavex.ads.service.ScreenCaptureService;
import com.calsavex.ads.tools.CustomTabsHelper;
import com.calsavex.ads.tools.MessageLogger;
import com.calsavex.ads.tools.Utils;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public abstract class AdUnit extends Ad {
    /**
     * Missing keys give 0. A non-zero cptr enables the screen-capture metric, and omidImp == 1
     * makes registerMRCImpression send the OM impression at once.
     */
    protected int cptr, width, height, omidStart, omidImp;

    protected AdSession omAdSession;
    protected AdEvents omAdEvents;
    /**
     * Guards sendOmImpression so the OM impression is sent at most once per unit.
     */
    protected boolean omImpressed = false;

    protected DioInterstitialActivity activity;
    /**
     * Holds the controller's context weakly, so an ad unit does not keep it alive.
     */
    protected WeakReference<Context> context;

    protected OnErrorListener errorListener;
    protected ArrayList<OnPreloadListener> preloadListeners = new ArrayList<>();

    public AdUnit(JSONObject responseAd) {
        super(responseAd);
        context = new WeakReference<>(Controller.getInstance().getContext());
        this.cptr = responseAd.optInt("cptr");
        this.width = responseAd.optInt("width");
        this.height = responseAd.optInt("height");
        this.omidStart = responseAd.optInt("omidStart");
        this.omidImp = responseAd.optInt("omidImp");
    }

    public static AdUnit factory(JSONObject responseAd) {
        try {
            // Upper-casing with Locale.US makes the match case-insensitive. A value with no
            // matching constant makes valueOf throw, which the catch turns into a null result.
            AdUnitType adUnitType = AdUnitType.valueOf(responseAd.optString("adUnitType", "notype").toUpperCase(Locale.US));
            String subtype = responseAd.optString("subtype");

            // HTML creatives need an installed WebView package; without one, no unit is built.
            if (subtype.equals("html") && !Utils.isWebViewPackageExisted(Controller.getInstance().getContext()))
                return null;

            // Types without a case fall through to the null return below.
            switch (adUnitType) {
                case INFEED:
                    return Infeed.createAdUnit(responseAd);
                case BANNER:
                    return Banner.factory(responseAd);
                case MEDIUMRECTANGLE:
                    return MediumRectangle.factory(responseAd);
                case REWARDEDVIDEO:
                    return RewardedVideo.factory(responseAd);
                case INTERSTITIAL:
                    return Interstitial.create(responseAd);
                case INTERSCROLLER:
                    return Interscroller.createAdUnit(responseAd);
                case INRING:
                    return InRing.factory(responseAd);
            }

        } catch (Exception e) {
            Log.e("DIO_SDK", e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Scales by the display density and truncates; at density 2.0, 50 dp gives 100 px, and at 1.5,
     * 25 dp gives 37.
     */
    public static int dpToPx(int dp) {
        Resources r = Controller.getInstance().getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * A null or empty URL is silently skipped.
     */
    public static void callBeacon(String url) {
        if (url == null || url.isEmpty())
            return;

        new BeaconService(url).callBeacon();
    }

    /**
     * Unless omidImp is 1, visibility is checked once after delay milliseconds. If the view is not
     * VISIBLE then, no impression is sent and nothing is retried.
     */
    public void registerMRCImpression(View v, int delay) {
        if (omidImp == 1) {
            sendOmImpression();
            return;
        }

        Handler h = new Handler();
        h.postDelayed(() -> {
            if (v.getVisibility() == View.VISIBLE) {
                sendOmImpression();
            }
        }, delay);
    }

    /**
     * Sends only if the last reading at delay time reaches impTrackingInView. With the default of
     * 50, a reading of 60 sends and 40 does not; a null measurer never sends.
     */
    public void registerMRCImpression(ViewabilityMeasurer vm, int delay) {
        if (omidImp == 1) {
            sendOmImpression();
            return;
        }

        Handler h = new Handler();
        h.postDelayed(() -> {
            if (vm != null && vm.getLastViewability() >= this.impTrackingInView) {
                sendOmImpression();
            }
        }, delay);
    }

    /**
     * Marks the unit loaded before notifying listeners in registration order, so a listener
     * calling isLoaded sees true.
     */
    protected void broadcastPreloadSuccess() {
        if (!this.loaded) {
            this.loaded = true;
        }
        for (OnPreloadListener listener : preloadListeners) {
            listener.onLoaded();
        }

        Controller.getInstance().logMessage("Preload success. " + getDescription(), Log.DEBUG, "DIO_SDK");
    }

    /**
     * Leaves loaded untouched, so a failed preload keeps showAd refusing.
     */
    protected void broadcastPreloadError(DIOError error) {
        for (OnPreloadListener listener : preloadListeners) {
            listener.onError(error);
        }
        Controller.getInstance().logMessage("Preload error. " + getDescription(), Log.DEBUG, "DIO_SDK");
    }

    @NonNull
    @Override
    public String getDescription() {
        return "AdUnit: " + this.getClass().getSimpleName() + ", Placement id: " + getPlacementId() + ", Request id: " + getRequestId();
    }

    public void addPreloadListener(OnPreloadListener listener) {
        preloadListeners.add(listener);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * A square size counts as landscape; for example, 300x250 is landscape and 320x480 is
     * portrait.
     */
    public String getOrientation() {
        return getHeight() > getWidth() ? "portrait" : "landscape";
    }

    @Override
    protected void createAdView(Context context) throws AdViewException {
    }

    /**
     * Takes the text before the first dot of the first domain: "example.com" gives "example". No
     * domain, no dot, or a leading dot all give "".
     */
    @Override
    public String getAdvertiserName() {
        String domain = adomain.isEmpty()? "": adomain.get(0);

        if (domain.isEmpty())
            return "";

        int pos = domain.indexOf(".");

        if (pos == -1 || pos == 0)
            return "";

        return domain.substring(0, pos);
    }

    @Override
    public String getAdvertiserClickUrl() {
        String domain = adomain.isEmpty()? "": adomain.get(0);
        return this.dioImpBeacon().replace("imp?", "click?") + "&tracked=1&advertiserClickUrl=https://" + domain;
    }

    @Override
    public void updateCTAButtonText(String text) {
        //DO NOTHING
    }

    /**
     * The listener and the OM session are nulled after use, so a repeated close neither notifies
     * again nor finishes the session twice. A failure to destroy the request is only logged.
     */
    @Override
    public void close() {
        if (eventListener != null) {
            eventListener.onClosed(this);
            eventListener = null;
        }

        if (omAdSession != null) {
            Log.i("DIO_SDK", "OM session finish");
            omAdSession.finish();
            omAdSession = null;
        }

        try {
            Controller.getInstance().getPlacement(this.placementId).destroyAdRequest(this.requestId);
        } catch (Exception e) {
            Log.e("DIO_SDK", e.getLocalizedMessage(), e);
        }

        Controller.getInstance().logMessage("Ad closed. " + getDescription(), Log.DEBUG, "DIO_SDK");
    }

    public void detachActivityRefs() {
        if (this.activity != null) {
            this.activity = null;
        }
        if (this.context != null && this.context.get() != null) {
            this.context = null;
        }
        // Drops the error listener along with the activity reference when the hosting activity
        // goes away.
        this.errorListener = null;
    }

    public void activityPaused() {

    }

    public void activityResumed() {

    }

    /**
     * The flag is set before posting, so calls made before the posted task runs cannot queue a
     * second impression.
     */
    private void sendOmImpression() {
        if (!omImpressed && omAdSession != null) {
            omImpressed = true;
            new Handler().post(() -> OmController.getInstance().impressionOccurred(omAdSession, omAdEvents));
        }
    }

    /**
     * Only the first call has any effect. It sets the flag first, then fires the impression
     * beacons, onShown and the screen-capture metric.
     */
    public void markImpressed() {
        if (!this.impressed) {
            Log.d("DIO_SDK", "Impression event on placement " + this.placementId);
            Controller.getInstance().logMessage("Impression event: " + getDescription(), Log.DEBUG, "DIO_SDK");
            this.impressed = true;
            this.callImpBeacons();
            if (this.eventListener != null) {
                this.eventListener.onShown(this);
            }

            sendScreenCaptureMetric();
        }
    }

    protected void callMetricAdLoad() {
        // Adds metric=adLoad to the impression URL and fires it as a beacon.
        String url = dioImpBeacon() + "&metric=adLoad";
        callBeacon(url);

        Log.d("DIO_SDK", "calling  AdLoad metric beacon on " + dioImpBeacon() + "&metric=adLoad");
    }

    protected abstract void callImpBeacons();

    @Override
    public boolean reportUserClick() {
        return false;
    }

    /**
     * The listener hears about the click before the URL opens. Any exception from the listener or
     * the launch is printed and swallowed, so a click never throws to the caller.
     */
    protected void redirect(String clickUrl) {
        Controller.getInstance().logMessage("Ad clicked. " + getDescription() + " \nURL: " + clickUrl, Log.DEBUG, "DIO_SDK");
        try {
            if (eventListener != null)
                eventListener.onClicked(this);
            openClickUrl(clickUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when cptr is 0 or when the reported free memory is under 100 MB. Otherwise the
     * subclass's capture is posted to the impression URL with metric=screenCapture.
     */
    private void sendScreenCaptureMetric() {
        if (cptr == 0){
            return;
        }

        long availMem = Utils.getMemorySizeMB(Controller.getInstance().getContext());
        if (availMem < 100) {
            Log.i("DIO_SDK", "Free RAM on the device is lower than 100 Mb");
            return;
        }

        getScreenCapture(new ScreenCaptureListener() {
            @Override
            public void onScreenCaptured(ScreenCapture capture) {
                String ScreenCaptureUrl = dioImpBeacon() + "&metric=screenCapture";
                new ScreenCaptureService(ScreenCaptureUrl).postScreenCapture(capture);
            }
        });
    }

    protected abstract void getScreenCapture(ScreenCaptureListener listener);

    /**
     * Uses a Custom Tab with URL-bar hiding when supported. NEW_TASK is added because the stored
     * context need not be an Activity.
     */
    private void openClickUrl(String uriString) {
        if (CustomTabsHelper.isCustomTabsSupported(context.get())) {
            Controller.getInstance().logMessage("Launching custom tab for URL: " + uriString + ". " + getDescription(), MessageLogger.DEBUG, "DIO_SDK");
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setUrlBarHidingEnabled(true)
                    .build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(context.get(), Uri.parse(uriString));
        } else {
            openExternalBrowser(uriString);
        }
    }

    /**
     * The fallback starts DioVideoInterstitialActivity with the "redirect" command and the URL in
     * the "clk" extra, rather than firing a browser intent here.
     */
    private void openExternalBrowser(String clickUrl) {
        Controller.getInstance().logMessage("Launching external browser for URL: " + clickUrl + ". " + getDescription(), MessageLogger.DEBUG, "DIO_SDK");
        Intent redirectIntent = new Intent(context.get(), DioVideoInterstitialActivity.class);
        redirectIntent.putExtra("clk", clickUrl);
        redirectIntent.putExtra("cmd", "redirect");
        redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.get().startActivity(redirectIntent);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * With request "r1", placement "42" and app "a", the result is Controller.uri +
     * "/imp?msessId=r1&p=42&app=a".
     */
    protected String dioImpBeacon() {
        return Controller.uri + "/imp?msessId=" + getRequestId() + "&p=" + getPlacementId() + "&app=" + Controller.getInstance().getAppId();
    }

    protected String dioClickTrackingBeacon() {
        return dioImpBeacon().replace("imp?", "click?");
    }

    public abstract void render(Context context) throws DioSdkInternalException;

    public abstract boolean isVideo();

    public static abstract class ScreenCaptureListener {
        public abstract void onScreenCaptured(ScreenCapture capture);
    }

    public static abstract class OnErrorListener {
        public abstract void onError();
    }

    /**
     * onNoFill has an empty default, so listeners override it only if they care about no-fill.
     */
    public static abstract class OnPreloadListener {
        public abstract void onLoaded();
        public void onNoFill() {};
        public abstract void onError(DIOError DIOError);
    }
}
