/*
 * Holds the state shared by every ad built from an auction JSON object and gates its display. The
 * constructor copies identifiers, pricing and tracking URLs, and subclasses supply loading, view
 * creation, sound and close behaviour. showAd checks that the request still exists, that the ad
 * was not already impressed, that it is loaded and that it implements InterstitialAdInterface.
 * Only then does it take the Controller's interstitial lock, build the view and start the host
 * activity. Every rejected path logs the reason and reports onFailedToShow to the listener, if one
 * is set.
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
    protected AdUnitType adUnitType;
    protected String placementId;
    protected boolean loaded = false;
    protected AdEventListener eventListener;
    protected String requestId;

    protected String crid;
    protected String cid;
    protected String nurl;
    protected String lurl;
    protected List<String> adomain = new ArrayList<>();
    protected double ecpm;
    protected String auctionId;
    protected boolean beenRendered;
    protected int impTrackingInView;
    protected boolean impressed = false;

    public final static String ACTIVITY_TYPE_NORMAL  = "normal";
    public final static String ACTIVITY_TYPE_TRANSLUCENT  = "translucent";

    public Ad(JSONObject adJson) {
        placementId = adJson.optString("placementId");
        requestId   = adJson.optString("requestId");
        // A missing or non-numeric "ecpm" becomes 0.01.
        ecpm = adJson.optDouble("ecpm", 0.01);

        crid        = adJson.optString("crid");
        cid         = adJson.optString("cid");
        // The JSON key is "auctionID" with upper-case ID, unlike the field name.
        auctionId   = adJson.optString("auctionID");
        // When the key is absent, impTrackingInView defaults to 50.
        impTrackingInView   = adJson.optInt("impTrackingInView", 50);

        JSONArray adomainJson = adJson.optJSONArray("adomain");

        // A missing or non-array "adomain" leaves the list empty. Otherwise each element is
        // converted with optString, in order.
        if (adomainJson != null) {
            for(int i = 0; i < adomainJson.length(); i++) {
                adomain.add(adomainJson.optString(i));
            }
        }

        this.nurl       = adJson.optString("nurl");
        this.lurl       = adJson.optString("lurl");
    }

    protected abstract void preload() throws DioSdkInternalException;

    protected abstract void createAdView(Context context) throws AdViewException;

    public abstract void close();

    public abstract void toggleSound(boolean mute);

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Subclasses override this to return ACTIVITY_TYPE_TRANSLUCENT, which makes showAd open
     * DioTranslucentActivity.
     */
    public String getActivityType() {
        return ACTIVITY_TYPE_NORMAL;
    }

    public abstract String getAdvertiserName();

    public abstract String getAdvertiserClickUrl();

    public String getCreativeId() {
        return crid;
    }

    public String getCampaignId() {
        return cid;
    }

    /**
     * This returns the field's own list, so a caller's changes alter this ad's domains.
     */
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

    public AdUnitType getAdUnitType() {
        return adUnitType;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isImpressed() {
        return impressed;
    }

    public void showAd(Context context) {
        // The lookup result is discarded. The call is there only so that a placement or request
        // unknown to the Controller throws and the show attempt fails.
        try {
            Controller.getInstance()
                    .getPlacement(placementId).getAdRequestById(requestId);
        } catch (DioSdkException e) {
            Controller.getInstance().logMessage(
                    e.getLocalizedMessage(), 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        if (impressed) {
            Controller.getInstance().logMessage("trying to call showAd() on an Ad " +
                    "that was already shown.", 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        if (!this.isLoaded()) {
            Controller.getInstance().logMessage("trying to call showAd() before preloading an ad. " +
                    "Call loadAd() method first.", 2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        if (!(this instanceof InterstitialAdInterface)) {
            Controller.getInstance().logMessage("trying to call show() on a non-Interstitial ad placement",
                    2, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
            return;
        }

        Controller controller = Controller.getInstance();
        // This allows only one interstitial show at a time. Here the lock is freed only when view
        // creation fails. A successful launch returns while still holding it.
        if (controller.obtainInterstitialLock()) {
            try {
                // The view is built with the application context, while the activity is started
                // from the caller's context.
                createAdView(context.getApplicationContext());
                Intent nextIntent;
                switch (getActivityType()) {
                    // Because default sits before the normal case, any unrecognised activity type
                    // falls through to DioActivity.
                    default:
                    case ACTIVITY_TYPE_NORMAL:
                        nextIntent = new Intent(context, DioActivity.class);
                        break;
                    case ACTIVITY_TYPE_TRANSLUCENT:
                        nextIntent = new Intent(context, DioTranslucentActivity.class);
                }

                nextIntent.putExtra("placementId", placementId);
                nextIntent.putExtra("requestId", requestId);
                // The "ad" extra carries the request id too, so the host activity receives the
                // same value under two keys.
                nextIntent.putExtra("ad", requestId);
                nextIntent.putExtra("cmd", "renderAdComponents");
                // NEW_TASK lets startActivity work when the given context is not an Activity, such
                // as an application context.
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(nextIntent);
            } catch (AdViewException e) {
                e.printStackTrace();
                Controller.getInstance().freeInterstitialLock();
                Controller.getInstance().logError("failed to show ad: " + e, Log.getStackTraceString(e), ErrorLevel.ErrorLevelError);
                if (eventListener != null) {
                    eventListener.onFailedToShow(this);
                }
            }
        } else {
            // When another interstitial holds the lock, this call is logged at level 0 and
            // reported as a failure rather than queued.
            Controller.getInstance().logMessage("Adlock occupied ignoring showAd()", 0, "DIO_SDK");
            if (eventListener != null) {
                eventListener.onFailedToShow(this);
            }
        }
    }

    /**
     * leave and reenter do nothing here, and subclasses can override them.
     */
    public void leave() {}

    public void reenter() {}
}
