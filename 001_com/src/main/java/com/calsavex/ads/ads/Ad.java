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

import org.json.JSONObject;

public abstract class Ad {
    public static final String TAG = "com.calsavex.ads.ads";

    public static final String ACTIVITY_TYPE_NORMAL = "normal";
    public static final String ACTIVITY_TYPE_TRANSLUCENT = "translucent";

    protected String placementId;
    protected String placementType;
    protected String adId;
    protected String requestId;
    protected String format;

    protected JSONObject data;
    protected JSONObject offering;
    protected JSONObject params;

    protected boolean loaded = false;
    protected boolean impressed = false;

    protected boolean isInfeed;
    protected boolean isOutstreamVideo;
    protected boolean isBanner;
    protected boolean isInterstitial;
    protected boolean isInterscroller;
    protected boolean isRewardedVideo;
    protected boolean isMediumRectangle;
    protected boolean isWatermarNeeded = true;
    protected boolean beenRendered;

    protected String advertiserName;
    protected String advertiserClickUrl;

    protected abstract void preload() throws DioSdkInternalException;
    protected abstract void createAdView(Context ctx) throws AdViewException;

    protected AdEventListener eventListener;

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    public void showAd(Context ctx) {
        try {
            Controller.getInstance().getPlacement(this.placementId).getAdRequestById(this.requestId);
        } catch (DioSdkException e) {
            Controller.getInstance().logMessage(e.getLocalizedMessage(), 2, TAG);
            return;
        }
        if (impressed) {
            Controller.getInstance().logMessage("trying to call showAd() on an Ad that was already shown.", 2, TAG);
            return;
        }

        if (!isLoaded()) {
            Controller.getInstance().logMessage("trying to call showAd() before preloading an ad. Call loadAd() method first.", 2, TAG);
            return;
        }

        if (!(this instanceof InterstitialAdInterface)) {
            Controller.getInstance().logMessage("trying to call show() on a non-Interstitial ad placement", 2, TAG);
            return;
        }

        if (!Controller.getInstance().obtainInterstitialLock()) {
            Controller.getInstance().logMessage("Adlock occupied ignoring showAd()", 0, TAG);
            return;
        }

        try {
            createAdView(ctx.getApplicationContext());
            Intent i;

            switch (getActivityType()) {
                case Ad.ACTIVITY_TYPE_TRANSLUCENT:
                    i  = new Intent(ctx, DioTranslucentActivity.class);
                    break;
                case Ad.ACTIVITY_TYPE_NORMAL:
                default:
                    i = new Intent(ctx, DioActivity.class);
            }

            i.putExtra("placementId", this.placementId);
            i.putExtra("requestId", this.requestId);
            i.putExtra("ad", this.adId);
            i.putExtra("cmd", "renderAdComponents");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(i);
        } catch (AdViewException e) {
            e.printStackTrace();
            Controller.getInstance().freeInterstitialLock();
            Controller.getInstance().logError("failed to show ad: " + e.toString(), Log.getStackTraceString(e), ErrorLevel.ErrorLevelError);
        }
    }

    public void leave() {
        // override this method to implement on leave actions
    }

    public void reenter() {
        // override this method to implement on reenter actions
    }

    public boolean isInterstitial() {
        return isInterstitial;
    }

    public boolean isInfeed() {
        return isInfeed;
    }


    public boolean isWatermarNeeded() {
        return isWatermarNeeded;
    }

    public void setWatermarNeeded(boolean watermarNeeded) {
        isWatermarNeeded = watermarNeeded;
    }

    public boolean isBanner() {
        return isBanner;
    }

    public boolean isRewardedVideo() {
        return isRewardedVideo;
    }

    public boolean isInterscroller() {
        return isInterscroller;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getActivityType() {
        return Ad.ACTIVITY_TYPE_NORMAL;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdvertiserClickUrl() {
        return advertiserClickUrl;
    }

    protected void setPlacementType(String placementType) {
        this.placementType = placementType;
    }

    public String getPlacementType() {
        return placementType;
    }

    public boolean isImpressed() {
        return impressed;
    }
}
