/*
 * Base model for one served ad, filled from a single JSON ad response with auction, creative and
 * tracking fields plus defaults for missing values. Subclasses preload the ad, set loaded, and
 * supply createAdView and getActivityType. showAd checks that the controller still knows this
 * placement and request. It then refuses if the ad was already impressed, is not loaded, is not an
 * interstitial, or the shared interstitial lock is taken. Otherwise it builds the view and starts
 * an activity that gets identifiers and a command as extras. Refusals and caught exceptions are
 * logged and reported through onFailedToShow when a listener is set.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioInterstitialActivity;
import com.calsavex.ads.DioVideoInterstitialActivity;
import com.calsavex.ads.ads.supers.InterstitialAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Ad {
    /**
     * Values returned by getActivityType; showAd maps translucent to DioInterstitialActivity and
     * anything else to DioVideoInterstitialActivity.
     */
    protected static final String ACTIVITY_TYPE_NORMAL = "normal";
    protected static final String ACTIVITY_TYPE_TRANSLUCENT = "translucent";

    /**
     * Error descriptions used by showAd's refusal branches, which log them and wrap them in a
     * DIOError.
     */
    protected static final String WAS_ALREADY_SHOWN = "Trying to call showAd() on an Ad that was already shown";
    protected static final String THE_AD_WAS_NOT_LOADED_OR_UNAVAILABLE = "The ad wasn't loaded yet or unavailable";
    protected static final String NON_INTERSTITIAL_AD_PLACEMENT = "Trying to call showAd() on a non-Interstitial ad placement";
    protected static final String ADLOCK_OCCUPIED_IGNORING_SHOW_AD = "Adlock occupied ignoring showAd()";
    protected static final String FAILED_TO_GET_AD_LAYOUT = "Failed to get ad layout";

    protected AdUnitType adUnitType;
    /**
     * Becomes true once preload succeeds (AdUnit.broadcastPreloadSuccess); showAd refuses while it
     * is false.
     */
    protected boolean loaded = false;
    /**
     * Set by AdUnit.markImpressed; once true, showAd refuses with WAS_ALREADY_SHOWN, so the ad can
     * be shown through showAd at most once.
     */
    protected boolean impressed = false;
    protected String placementId;
    protected String requestId;
    protected double ecpm;
    protected String crid;
    protected String cid;
    protected List<String> adomain = new ArrayList<>();
    protected String auctionId;
    protected String nurl;
    protected String lurl;
    protected long adTimeToLive;
    /**
     * Threshold compared with the last viewability reading in AdUnit.registerMRCImpression;
     * defaults to 50 when the response omits it.
     */
    protected int impTrackingInView;
    protected boolean beenRendered;

    protected AdEventListener eventListener;

    /**
     * optString yields an empty string for missing keys, so the string fields are never null. Note
     * that auctionId is read from the key "auctionID", and ecpm defaults to 0.01.
     */
    public Ad(JSONObject responseAd) {
        placementId = responseAd.optString("placementId");
        requestId = responseAd.optString("requestId");
        ecpm = responseAd.optDouble("ecpm", 0.01);
        crid = responseAd.optString("crid");
        cid = responseAd.optString("cid");
        auctionId = responseAd.optString("auctionID");
        impTrackingInView = responseAd.optInt("impTrackingInView", 50);
        // A missing array leaves adomain empty; entries keep their order, and AdUnit treats the
        // first one as the advertiser domain.
        JSONArray adomainObj = responseAd.optJSONArray("adomain");
        if (adomainObj != null) {
            for (int i = 0; i < adomainObj.length(); i++) {
                adomain.add(adomainObj.optString(i));
            }
        }
        nurl = responseAd.optString("nurl");
        lurl = responseAd.optString("lurl");
        // Read from the "exp" key, with 7200 when absent.
        adTimeToLive = responseAd.optLong("exp", 7200);
    }

    public abstract void preload();

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    public void showAd(Context context) {
        String errorDescription;
        try {
            // The result is discarded; the call is made only so that its DioSdkException stops the
            // show before any lock is taken.
            Controller.getInstance().getPlacement(placementId).getAdRequestById(requestId);
        } catch (DioSdkException e) {
            Controller.getInstance().logError(e.getLocalizedMessage(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelError);
            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, e));
            }
            return;
        }

        // The lock is tried last, so a refusal for any earlier reason never takes it.
        if (impressed) {
            errorDescription = WAS_ALREADY_SHOWN;
        } else if (!isLoaded()) {
            errorDescription = THE_AD_WAS_NOT_LOADED_OR_UNAVAILABLE;
        } else if (!(this instanceof InterstitialAdInterface)) {
            errorDescription = NON_INTERSTITIAL_AD_PLACEMENT;
        } else if (!Controller.getInstance().obtainInterstitialLock()) {
            errorDescription = ADLOCK_OCCUPIED_IGNORING_SHOW_AD;
        } else {
            try {
                // The view is built with the application context before the activity starts; if
                // that throws, the catch below releases the lock again.
                createAdView(context.getApplicationContext());
                Intent activityIntent;

                switch (getActivityType()) {
                    case ACTIVITY_TYPE_TRANSLUCENT:
                        activityIntent = new Intent(context, DioInterstitialActivity.class);
                        break;
                    case ACTIVITY_TYPE_NORMAL:
                    default:
                        activityIntent = new Intent(context, DioVideoInterstitialActivity.class);
                        break;
                }

                activityIntent.putExtra("placementId", placementId);
                activityIntent.putExtra("requestId", requestId);
                // The activity receives the placement and request identifiers and a command rather
                // than the ad object itself.
                activityIntent.putExtra("cmd", "renderAdComponents");
                // NEW_TASK is needed because the caller's context may not be an Activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Controller.getInstance().logMessage("Trying to show interstitial ad: " + getDescription(), Log.DEBUG, "DIO_SDK");
                context.startActivity(activityIntent);
            } catch (AdViewException exception) {
                exception.printStackTrace();
                // Releases the lock taken above, since no activity was started to use it.
                Controller.getInstance().freeInterstitialLock();
                Controller.getInstance().logError("failed to show ad: " + exception, Log.getStackTraceString(exception), ErrorLevel.ErrorLevelError);
                if (eventListener != null) {
                    eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, exception));
                }
            }
            // Both the launch path and the view-failure path end here, so the generic refusal
            // report below runs only for the refusal branches.
            return;
        }
        Controller.getInstance().logError(errorDescription, "", ErrorLevel.ErrorLevelError);
        if (eventListener != null) {
            eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error(errorDescription)));
        }
    }

    public abstract void close();

    public abstract void toggleSound(boolean sound);

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Defaults to the normal (video) activity; subclasses override this to get the translucent
     * one.
     */
    public String getActivityType() {
        return ACTIVITY_TYPE_NORMAL;
    }

    /**
     * Empty hooks for subclasses that react to the user returning to or leaving the ad.
     */
    public void reenter() {
    }

    public void leave() {
    }

    public abstract String getAdvertiserName();

    public abstract String getAdvertiserClickUrl();

    public String getCreativeId() {
        return this.crid;
    }

    public String getCampaignId() {
        return cid;
    }

    public List<String> getAdvertiserDomain() {
        return adomain;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getNurl() {
        return nurl;
    }

    public String getLurl() {
        return lurl;
    }

    public long getAdTimeToLive() {
        return adTimeToLive;
    }

    public AdUnitType getAdUnitType() {
        return adUnitType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isImpressed() {
        return impressed;
    }

    public abstract void updateCTAButtonText(String text);

    public abstract boolean reportUserClick();

    protected abstract void createAdView(Context context) throws AdViewException;

    @NonNull
    public abstract String getDescription();
}
