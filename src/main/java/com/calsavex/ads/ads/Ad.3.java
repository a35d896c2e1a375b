/*
 * Abstract ad built from a server JSON reply: the constructor copies ids, price and tracking
 * fields with defaults, and subclasses supply preloading, view creation, closing, sound and
 * advertiser details. showAd is the interstitial display path. It runs a chain of guards, each of
 * which calls onFailedToShow and returns, then creates the view and starts a full-screen activity
 * that finds the ad through the ids placed in intent extras. This class only reads the loaded and
 * impressed flags.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Ad {

    protected String placementId;
    protected String requestId;
    protected AdEventListener eventListener;
    protected boolean beenRendered;
    protected double ecpm;
    protected String crid;
    protected String cid;
    /**
     * Starts empty and stays empty when the reply has no adomain array, so getAdvertiserDomain
     * never returns null.
     */
    protected List<String> adomain = new ArrayList<>();
    protected String auctionId;
    protected int impTrackingInView;
    protected AdUnitType adUnitType;
    protected boolean loaded = false;
    protected boolean impressed = false;

    public static final String ACTIVITY_TYPE_NORMAL = "normal";
    public static final String ACTIVITY_TYPE_TRANSLUCENT = "translucent";

    public Ad(JSONObject serverResponse){
        // optString returns an empty string for a missing key, so these ids are never null.
        this.placementId = serverResponse.optString("placementId");
        this.requestId = serverResponse.optString("requestId");

        // Falls back to 0.01 when ecpm is absent or cannot be read as a number.
        this.ecpm = serverResponse.optDouble("ecpm", 0.01);
        this.crid = serverResponse.optString("crid");
        this.cid = serverResponse.optString("cid");
        // The JSON key is spelled auctionID with capital letters, unlike the field name.
        this.auctionId = serverResponse.optString("auctionID");
        this.impTrackingInView = serverResponse.optInt("impTrackingInView", 50);
        JSONArray adomainArray = serverResponse.optJSONArray("adomain");
        if (adomainArray != null) {
            for (int i = 0; i < adomainArray.length(); i++) {
                this.adomain.add(adomainArray.optString(i));
            }
        }
    }

    protected abstract void preload() throws DioSdkInternalException;
    protected abstract void createAdView(Context context) throws AdViewException;
    public abstract void close();
    public abstract void toggleSound(boolean maximize);

    public void setEventListener(AdEventListener listener){
        eventListener = listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    /**
     * Subclasses override this to return ACTIVITY_TYPE_TRANSLUCENT when showAd should use the
     * translucent activity.
     */
    public String getActivityType() {
        return ACTIVITY_TYPE_NORMAL;
    }

    /**
     * No-op default hooks; subclasses may override them.
     */
    public void leave() {
    }

    public void reenter() {
    }

    /**
     * Guards run in this order: the request id is known to the placement, the ad is not yet
     * impressed, it is loaded, it is an interstitial, and the interstitial lock is free. Taking
     * the lock last means earlier failures never hold it, and on success this method does not
     * release it.
     */
    public void showAd(Context context){
        try{
            // The returned request is discarded; the call matters only because it throws
            // DioSdkException when the id is unknown.
            Controller.getInstance().getPlacement(placementId).getAdRequestById(requestId);
        }catch (DioSdkException e){
            Controller.getInstance().logMessage(e.getLocalizedMessage(), 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        if (impressed) {
            Controller.getInstance().logMessage("trying to call showAd() on an Ad that was already shown.", 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        if (!isLoaded()) {
            Controller.getInstance().logMessage("trying to call showAd() before preloading an ad. Call loadAd() method first.", 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        if (!(this instanceof InterstitialAdInterface)) {
            Controller.getInstance().logMessage("trying to call show() on a non-Interstitial ad placement", 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        if (!Controller.getInstance().obtainInterstitialLock()) {
            Controller.getInstance().logMessage("Adlock occupied ignoring showAd()", 0, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }
        //PUT AD INSIDE ACTIVITY
        try {
            // The view is built with the application context, but the intent below still uses the
            // caller's context.
            createAdView(context.getApplicationContext());
            Intent intent;
            // Any type other than translucent, including unknown strings, falls through to
            // DioActivity.
            switch (getActivityType()) {
                case ACTIVITY_TYPE_TRANSLUCENT:
                    intent = new Intent(context, DioTranslucentActivity.class);
                    break;
                case ACTIVITY_TYPE_NORMAL:
                default:
                    intent = new Intent(context, DioActivity.class);
                    break;
            }
            intent.putExtra("placementId", placementId);
            intent.putExtra("requestId", requestId);
            intent.putExtra("ad", requestId);
            intent.putExtra("cmd", "renderAdComponents");
            // NEW_TASK is required to start an activity from a non-Activity context such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (AdViewException exception) {
            exception.printStackTrace();
            // The lock is freed before logging and notifying, so a failed show does not block
            // later interstitials.
            Controller.getInstance().freeInterstitialLock();
            Controller.getInstance().logError("failed to show ad: " + exception, Log.getStackTraceString(exception), ErrorLevel.ErrorLevelError);
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
        }
    }


    public abstract String getAdvertiserName();

    public abstract String getAdvertiserClickUrl();

    public String getCreativeId(){
        return this.crid;
    }

    public String getCampaignId(){
        return this.cid;
    }

    public List<String> getAdvertiserDomain(){
        // Returns the field itself rather than a copy, so callers can change the ad's list.
        return this.adomain;
    }

    public String getAuctionId(){
        return this.auctionId;
    }

    public double getEcpm(){
        return this.ecpm;
    }

    public AdUnitType getAdUnitType(){
        return this.adUnitType;
    }

    public String getRequestId(){
        return requestId;
    }

    public boolean isImpressed() {
        return impressed;
    }

}
