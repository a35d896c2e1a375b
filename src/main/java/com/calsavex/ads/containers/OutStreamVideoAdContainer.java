/*
 * Places one out-stream video ad into a caller's view group. bindTo() fetches the ad for the
 * stored request id through the placement, renders it if needed, sizes its view to the device
 * width and attaches it. unbindFrom() clears the parent and resets the flag, so the next bindTo()
 * runs in full again.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.OutStreamVideo;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public class OutStreamVideoAdContainer {

    private AdUnit adUnit;
    private Placement placement;
    private Context context;
    private String requestId;
    private View adView;
    private boolean boundToParent;
    /**
     * Extra height in dp, added below the scaled video to make room for the footer.
     */
    public static int FOOTER_HEIGHT = 60;

    public OutStreamVideoAdContainer(Context context, Placement placement, String requestId) {
        this.context  = context;
        this.requestId = requestId;
        this.placement = placement;

        boundToParent = false;
    }

    /**
     * A null ad changes nothing. Other types throw. Render happens only once, and errors are
     * logged, leaving adView null.
     */
    private void loadAd(AdUnit adUnit) throws DioSdkException{
        if (adUnit != null) {
            if (!(adUnit instanceof OutStreamVideo)) {
                throw new DioSdkException("trying to load a non-infeed ad as infeed (outstream)");
            }

            this.adUnit = adUnit;
            adView = null;

            try {
                if (!adUnit.hasBeenRendered()) {
                    this.adUnit.render(context);
                }
                adView = ((OutStreamVideo) this.adUnit).getView();
            } catch (DioSdkInternalException  e) {
                Log.e("OutStreamContainer", e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e("OutStreamContainer", "Player is not defined.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a full-width, wrap-content RelativeLayout that callers can pass to bindTo() as the
     * parent.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        return (container);
    }

    public void bindTo(ViewGroup parent) {
        // A container binds only once until unbindFrom() resets the flag.
        if (boundToParent) return;

        try {
            AdUnit ad = placement.getAdRequestById(requestId).getAdProvider().getAd();
            loadAd(ad);
        } catch (DioSdkException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }

        // Lookup or render failures are only logged, so the method stops here when nothing can be
        // shown.
        if (adUnit == null || adView == null) return;

        int deviceWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
        // The float cast avoids integer division; a 640x360 ad on a 1080 px wide device gives
        // 360/640*1080 = 607.5, truncated to 607 px before the footer is added.
        int adHeight = (int) ((float) adUnit.getHeight() / adUnit.getWidth() * deviceWidth);

        adHeight += AdUnit.dpToPx(FOOTER_HEIGHT);

        RelativeLayout.LayoutParams adUnitLp = new RelativeLayout.LayoutParams(deviceWidth, adHeight);
        adView.setLayoutParams(adUnitLp);

        RelativeLayout.LayoutParams parentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parentLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centering rules only apply inside a RelativeLayout, so the parent's params are replaced
        // only when it has no parent yet or sits in a RelativeLayout.
        if (parent.getParent() == null || parent.getParent() instanceof RelativeLayout) {
            parent.setLayoutParams(parentLp);
        }

        ViewGroup adViewParent = (ViewGroup)adView.getParent();

        // Android allows a view only one parent, so the ad view is detached from any earlier host
        // before it is added here.
        if (adViewParent != null) {
            adViewParent.removeView(adView);
        }

        parent.addView(adView);
        boundToParent = true;
    }

    public void unbindFrom(ViewGroup parent) {
        if (parent != null) {
            // Clears every child of the parent, not just the ad view.
            parent.removeAllViews();
        }

        boundToParent = false;
    }

    public boolean isBoundToParent() {
        return this.boundToParent;
    }

    /**
     * Only the next render uses the new context; an ad that has already been rendered keeps its
     * old one.
     */
    public void updateContext(Context context) {
        this.context = context;
    }
}
