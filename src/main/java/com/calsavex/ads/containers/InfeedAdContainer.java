/*
 * Binds an in-feed ad into a host ViewGroup. bindTo looks the ad up in the placement by request
 * id, and loadAd renders it once and fetches its view. The view is then sized from the placement's
 * full-width and frameless flags and added to the host. The bound flag blocks repeat binds until
 * unbindFrom clears the host. A failed lookup, render or view fetch leaves bound false so the next
 * call retries.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InfeedPlacement;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public class InfeedAdContainer {
    private AdUnit adUnit;
    private Context context;
    private String requestId;
    private View contentView;
    private Placement placement;
    private boolean bound;

    public InfeedAdContainer(Context context, Placement placement, String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
        this.bound = false;
    }

    /**
     * Builds a full-width, wrap-content host layout for an in-feed row.
     */
    public static RelativeLayout getAdView(@NonNull Context context) {
        RelativeLayout adView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(layoutParams);

        return adView;
    }

    /**
     * Accepts only InfeedAdInterface ads and throws for any other type; a null ad leaves the state
     * unchanged. Render and view errors are logged and leave contentView as it was.
     */
    private void loadAd(AdUnit givenAd) throws DioSdkException {
        if (givenAd != null) {
            if (!(givenAd instanceof InfeedAdInterface)) {
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
            adUnit = givenAd;
            try {
                if (!adUnit.hasBeenRendered()) {
                    adUnit.render(this.context);
                }
                contentView = ((InfeedAdInterface)adUnit).getView();

            } catch (DioSdkInternalException e) {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e(this.getClass().getSimpleName(), "Player is not defined");
            }
        }
    }

    public void bindTo(ViewGroup attachedTo) {
        if (this.bound) return;
        try {
            loadAd(this.placement.getAdRequestById(this.requestId).getAdProvider().getAd());

        } catch (DioSdkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }

        // adUnit and contentView are fields, so a failed load here can still find values left by
        // an earlier bind.
        if (adUnit == null || contentView == null) return;

        // The placement is cast to InfeedPlacement, so any other Placement throws
        // ClassCastException here.
        boolean isFullWidth = ((InfeedPlacement)placement).isFullWidth();
        boolean frameless = ((InfeedPlacement)placement).isFrameless();


        RelativeLayout.LayoutParams params;
        if (isFullWidth) {
            // Full-width mode sizes the ad from the device's pixel width rather than from dp.
            int adWidthPx = Controller.getInstance().deviceDescriptor.getPxWidth();
            int adHeightPx;
            // Frameless video keeps the ad's own aspect ratio: a 640 by 360 ad on a 1080 px screen
            // gets 1080 × 0.5625 = 607.5, truncated to 607 px.
            if (frameless && adUnit instanceof VideoAd) {
                adHeightPx = (int) ((float)adUnit.getHeight()/ adUnit.getWidth() * adWidthPx);
            } else {
                // Every other full-width ad uses the 250/300 ratio, about 900 px tall on a 1080 px
                // screen.
                float adHeightRatio = 250f/300f;
                adHeightPx = (int) ( adWidthPx * adHeightRatio);
            }
             params= new RelativeLayout.LayoutParams(adWidthPx, adHeightPx);
        } else {
            // A fixed 300x250 box, converted by dpToPx.
            params = new RelativeLayout.LayoutParams(AdUnit.dpToPx(300), AdUnit.dpToPx(250));
        }

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView.setLayoutParams(params);
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        // The host's own params become centered full-width with wrap-content height, so the host
        // grows to fit the sized ad view.
        attachedTo.setLayoutParams(adViewParams);


        // Detaches the view from an earlier host, since a View can have only one parent.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        // The view is appended rather than replacing existing children; unbindFrom clears the
        // host.
        attachedTo.addView(contentView);
        this.bound = true;
    }

    /**
     * Clears all host children and the bound flag, so the next bindTo reloads the ad and adds it
     * again.
     */
    public void unbindFrom(ViewGroup attachedTo) {
        if (attachedTo != null) {
            attachedTo.removeAllViews();
        }
        this.bound = false;
    }

    public boolean isBoundToParent() {
        return this.bound;
    }

    public void updateContext(Context context) {
        this.context = context;
    }

}
