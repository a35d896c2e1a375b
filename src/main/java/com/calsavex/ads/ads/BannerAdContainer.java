/*
 * Shows a banner ad from a placement's ad request inside a host ViewGroup. bindTo fetches the ad
 * unit by request id and hands it to loadAd, which renders it if needed and takes its view. bindTo
 * then sizes the view, centres it, detaches it from any former parent and adds it to the host. The
 * boundToParent flag makes repeat bindTo calls do nothing until unbindFrom clears it.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.BannerPlacement;
import com.calsavex.ads.Controller;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.supers.BannerAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public class BannerAdContainer {
    private Context context;
    private View view;

    private Placement placement;
    private String requestId;

    private AdUnit adUnit;

    /**
     * Set only after a successful attach, so a failed bind can be retried.
     */
    private boolean boundToParent;

    public BannerAdContainer(Context context, BannerPlacement placement, String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
        this.boundToParent = false;
    }

    public void bindTo(ViewGroup attachedTo){
        if(this.boundToParent){
            return;
        }

        try {
            AdUnit adUnit = placement.getAdRequestById(this.requestId).getAdProvider().getAd();
            this.loadAd(adUnit);
        } catch (DioSdkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }

        // When loading or rendering failed, the view is null and the host is left untouched.
        if(this.adUnit == null || this.view == null){
            return;
        }

        RelativeLayout.LayoutParams viewLayoutParams;

        if(((BannerPlacement) placement).isFullWidth()){
            int width = Controller.getInstance().deviceDescriptor.getPxWidth();
            // Full-width banners keep the height at about five-sixths of the device width, so a
            // 1080 px width gives a height near 900 px.
            viewLayoutParams = new RelativeLayout.LayoutParams(width, (int)(0.8333333f * width));
        } else {
            // The local adUnit is out of scope here, so this converts the fixed 300 by 250 dp size
            // through the field.
            viewLayoutParams = new RelativeLayout.LayoutParams(adUnit.dpToPx(300), adUnit.dpToPx(250));
        }

        viewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.view.setLayoutParams(viewLayoutParams);

        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        parentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // These params and their centring rule only suit a RelativeLayout parent, so the host
        // keeps its own params under any other parent.
        if (attachedTo.getParent() == null || attachedTo.getParent() instanceof RelativeLayout) {
            attachedTo.setLayoutParams(parentLayoutParams);
        }

        // An Android view can have only one parent, and adding it while it is still attached
        // elsewhere throws.
        ViewGroup parent = (ViewGroup) this.view.getParent();
        if(parent != null){
            parent.removeView(view);
        }

        attachedTo.addView(this.view);

        this.boundToParent = true;
    }

    /**
     * Removes every child of the host, not just the ad view, and lets the next bindTo load again.
     */
    public void unbindFrom(ViewGroup attachedTo){
        if(attachedTo != null){
            attachedTo.removeAllViews();
        }

        this.boundToParent = false;
    }

    public boolean isBoundToParent(){
        return this.boundToParent;
    }

    /**
     * Affects only renders done by later loadAd calls.
     */
    public void updateContext(Context ctx){
        this.context = ctx;
    }

    /**
     * A null unit changes nothing and a non-banner unit throws; render or view errors are logged
     * and leave the view null.
     */
    private void loadAd(AdUnit adUnit) throws DioSdkException {
        if(adUnit != null){
            if(adUnit instanceof BannerAdInterface){
                this.adUnit = adUnit;
                // Cleared first so a failed getView cannot leave the previous ad's view attached.
                this.view = null;

                try {
                    if (!this.adUnit.hasBeenRendered()) {
                        this.adUnit.render(context);
                    }

                    this.view = ((BannerAdInterface) this.adUnit).getView();
                } catch (DioSdkInternalException e) {
                    Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
                } catch (AdViewException e) {
                    Log.e(this.getClass().getSimpleName(), "Player is not defined");
                }
            } else {
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
        }
    }
    /**
     * Builds a full-width, wrap-content host that can be passed to bindTo.
     */
    public static RelativeLayout getAdView(Context context){
        RelativeLayout adView = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adView.setLayoutParams(params);
        return adView;
    }
}
