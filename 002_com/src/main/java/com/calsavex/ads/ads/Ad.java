/*
 * Holds the shared state of one ad and decides whether it may be displayed. showAd runs a fixed
 * chain of checks: the request must still be registered under its placement in the Controller, the
 * ad must not already be impressed, it must be loaded, and it must be an interstitial that can
 * take the Controller's interstitial lock. Each failed check logs, tells any listener
 * onFailedToShow and returns. Once the checks pass, the subclass's createAdView builds the view
 * and a full-screen activity is started to render it. Nothing in this class sets loaded or
 * impressed to true.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioActivity;
import com.calsavex.ads.DioTranslucentActivity;
import com.calsavex.ads.ads.supers.InterstitialAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.AdEventListener;

import java.util.List;

import org.json.JSONObject;

public abstract class Ad {

    public static final String TAG = "com.calsavex.ads.ads";

    public static final String ACTIVITY_TYPE_NORMAL = "normal";
    public static final String ACTIVITY_TYPE_TRANSLUCENT = "translucent";

    /**
     * The listener may stay null, and every failure path in showAd checks for null before calling
     * it.
     */
    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    protected boolean loaded = false;

    protected abstract void preload() throws DioSdkInternalException;
    protected abstract void createAdView(Context adContext) throws AdViewException;
    /**
     * The lock is taken only after the cheaper checks pass, so those early returns have nothing to
     * release. After it is taken, only the AdViewException path frees it here.
     */
    public void showAd(Context context) {

        try {
            // Verifies that the ad request still exists for this placement
            Controller.getInstance()
                    .getPlacement(placementId)
                    .getAdRequestById(requestId);
        } catch(DioSdkException sdkException) {
            Controller.getInstance().logMessage(sdkException.getLocalizedMessage(), 2, TAG);
            if(eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        // This rejects a second showAd on an ad that was already shown, even if it is still
        // loaded.
        if (impressed) {
            Controller.getInstance().logMessage("trying to call showAd() on an Ad that was already shown.", 2, TAG);
            if(eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        if (!this.isLoaded()) {
            Controller.getInstance().logMessage("trying to call showAd() before preloading an ad. Call loadAd() method first.", 2, TAG);
            if(eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        // A non-interstitial ad fails here without touching the lock. For an interstitial, a false
        // result means the lock is busy, which is logged at level 0 rather than 2.
        if (this instanceof InterstitialAdInterface) {
            if (!Controller.getInstance().obtainInterstitialLock()) {
                Controller.getInstance().logMessage("Adlock occupied ignoring showAd()", 0, TAG);
                if(eventListener != null) {
                    eventListener.onFailedToShow(this);
                }
                return;
            }
        } else {
            Controller.getInstance().logMessage("trying to call show() on a non-Interstitial ad placement", 2, TAG);
            if(eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        Intent intent;
        try {
            // The view is built against the application context, while the caller's context starts
            // the activity. FLAG_ACTIVITY_NEW_TASK lets that start succeed when the caller is not
            // an Activity.
            createAdView(context.getApplicationContext());

            // Any value other than "translucent", including an unknown string, falls to the
            // default and opens DioActivity.
            switch (this.getActivityType()) {
                case ACTIVITY_TYPE_TRANSLUCENT:
                    intent = new Intent(context, DioTranslucentActivity.class);
                    break;
                case ACTIVITY_TYPE_NORMAL:
                default:
                    intent = new Intent(context, DioActivity.class);
                    break;
            }

            // These extras let the started activity find this ad again through its placement,
            // request and ad id, and tell it to run the render command.
            intent.putExtra("placementId", placementId);
            intent.putExtra("requestId", requestId);

            intent.putExtra("ad", adId);
            intent.putExtra("cmd", "renderAdComponents");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (AdViewException e) {
            e.printStackTrace();
            Controller.getInstance().freeInterstitialLock();
            Controller.getInstance().logError("failed to show ad: " + e.toString(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelError);
            if(eventListener != null) {
                eventListener.onFailedToShow(this);
            }
        }
    }

    /**
     * leave and reenter do nothing by default, so subclasses override only the ones they need.
     */
    public void leave(){
    }
    public void reenter(){
    }
    public abstract void close();
    public abstract void toggleSound(boolean mute);

    protected boolean impressed = false;

    public boolean isWatermarkNeeded() {
        return isWatermarkNeeded;
    }

    public void setWatermarkNeeded(boolean watermarkNeeded) {
        isWatermarkNeeded = watermarkNeeded;
    }

    /**
     * A watermark is requested unless a caller turns it off.
     */
    protected boolean isWatermarkNeeded = true;

    protected String requestId;
    protected String placementId;

    protected String adId;
    protected JSONObject data;
    protected String format;
    protected JSONObject params;
    protected JSONObject offering;

    public String getPlacementId() {
        return placementId;
    }
    /**
     * The base class always picks the normal activity, so only an override can choose the
     * translucent one.
     */
    public String getActivityType() {
        return ACTIVITY_TYPE_NORMAL;
    }

    protected String advertiserName;
    protected String advertiserClickUrl;
    public String getAdvertiserName() {
        return advertiserName;
    }
    public String getAdvertiserClickUrl() {
        return advertiserClickUrl;
    }

    public String getCreativeId() {
        return crid;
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
    public String getUserSessionId() {
        return msessId;
    }

    public double getEcpm() {
        return ecpm;
    }

    protected boolean beenRendered;

    protected double ecpm;
    protected String crid;
    protected String cid;
    protected List<String> adomain;
    protected String auctionId;
    protected String msessId;

    protected AdUnitType adUnitType;
    protected void setAdUnitType(AdUnitType adUnitType) {
        this.adUnitType = adUnitType;
    }

    public AdUnitType getAdUnitType() {
        return adUnitType;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * This dereferences adUnitType, so setAdUnitType must have been given a non-null value first,
     * or this throws NullPointerException.
     */
    public String getPlacementType() {
        return adUnitType.getName();
    }

    public boolean isImpressed() {
        return impressed;
    }

    protected AdEventListener eventListener;
}
