/*
 * Binds a headline ad into a host ViewGroup. bindTo looks the ad up in the placement by request
 * id, and loadAd renders it once and fetches its view. The view is then wrapped in a full-width
 * RelativeLayout with a fixed id and added to the host. The bound flag blocks repeat binds until
 * unbindFrom clears the host. If the lookup, rendering or view fetch fails, bindTo returns with
 * bound false so a later call can retry.
 */
package com.calsavex.ads.containers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Placement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public class HeadlineAdContainer {
    private AdUnit adUnit;
    private Context context;
    private String requestId;
    private Placement placement;
    private View contentView;
    private boolean bound;

    public HeadlineAdContainer(Context context, Placement headlinePlacement, String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = headlinePlacement;
        this.bound = false;
    }

    /**
     * Accepts only InfeedAdInterface ads and throws for any other type; a null ad leaves the state
     * unchanged. Render and view errors are logged and leave contentView as it was.
     */
    private void loadAd(AdUnit givenAd) throws DioSdkException {
        if (givenAd != null) {
            if (!(givenAd instanceof InfeedAdInterface)) {
                throw new DioSdkException("trying to load a non-infeed ad as infeed or headline");
            }
            adUnit = givenAd;

            try {
                if (!adUnit.hasBeenRendered()) {
                    adUnit.render(this.context);
                }
                contentView = ((InfeedAdInterface) adUnit).getView();
            } catch (DioSdkInternalException e) {
                Log.e("HeadlineContainer", e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e("HeadlineContainer", "Cannot get ad view.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the full-width, wrap-content wrapper that gets the root id in bindTo.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout adView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(layoutParams);
        return adView;
    }

    @SuppressLint("ResourceType")
    public void bindTo(ViewGroup attachedTo) {

        // Repeat calls are ignored until unbindFrom resets the flag.
        if (this.bound) return;

        try {
            loadAd(this.placement.getAdRequestById(this.requestId).getAdProvider().getAd());

        } catch (DioSdkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }

        if (adUnit == null || contentView == null) {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Replaces the host's own layout params with centered full-width ones; the centering rule
        // takes effect only if the host's parent is a RelativeLayout.
        attachedTo.setLayoutParams(params);

        // Detaches the view from an earlier wrapper, since a View can have only one parent.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }

        RelativeLayout adView = getAdView(this.context);
        // The id is taken from a string resource, which is what the ResourceType suppression on
        // this method covers.
        adView.setId(R.string.rootHeadlineContainer);
        adView.addView(contentView);
        // The wrapper is appended rather than replacing existing children; unbindFrom is what
        // clears them.
        attachedTo.addView(adView);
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
