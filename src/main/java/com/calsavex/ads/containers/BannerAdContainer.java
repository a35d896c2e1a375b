/*
 * Wraps a banner ad's view in a centered RelativeLayout sized from the ad's own width and height.
 * getContainedView builds this layout lazily through createBanner. createBanner looks the ad up in
 * the placement by request id, and loadAd renders it once and fetches its view before it is
 * attached. When any step fails, the layout stays null and the next getContainedView call tries
 * again.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.exceptions.DioSdkException;

public class BannerAdContainer {
    private AdUnit adUnit;
    private Context context;
    private String requestId;
    private View contentView;
    private RelativeLayout layout;
    private Placement placement;

    public BannerAdContainer(Context context, Placement placement, String requestId) {

        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
    }

    /**
     * A null ad leaves the state unchanged, and a non-Banner ad throws, which createBanner
     * catches. Render or view errors are only logged, so contentView can stay null.
     */
    private void loadAd(AdUnit givenAd) throws DioSdkException {
        if (givenAd != null) {
            if (!(givenAd instanceof Banner)) {

                throw new DioSdkException("Cannot load ad, current ad unit is not a banner");
            }
            adUnit = givenAd;

            try {
                if (!adUnit.hasBeenRendered()) {
                    adUnit.render(this.context);

                }
                contentView = ((Banner) adUnit).getView();

            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
            }

        }
    }

    /**
     * Any exception from the lookup or from loadAd ends the call with the layout still null.
     */
    public void createBanner() {
        try {
            loadAd(this.placement.getAdRequestById(this.requestId).getAdProvider().getAd());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (adUnit != null && contentView != null) {
            // The ad's width and height go through dpToPx, so a 320 by 50 ad becomes a 320 by 50
            // dp box centered in the wrapper.
            int adWidth = AdUnit.dpToPx(adUnit.getWidth());
            int adHeight = AdUnit.dpToPx(adUnit.getHeight());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.setLayoutParams(layoutParams);

            layout = new RelativeLayout(context);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            layout.setLayoutParams(contentParams);
            // Detaches the view from an earlier wrapper, since a View can have only one parent.
            if (contentView.getParent() != null) {
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            }
            layout.addView(contentView);
        }
    }

    public void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the banner could not be built.
     */
    @Nullable
    public View getContainedView() {
        if (this.layout == null) {
            this.createBanner();
        }
        return this.layout;
    }
}
