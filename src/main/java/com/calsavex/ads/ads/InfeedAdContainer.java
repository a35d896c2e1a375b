/*
 * Places a rendered in-feed ad's view into a host ViewGroup supplied by the app. bindTo looks up
 * the ad by request id through the placement and renders it if needed via setAd. It then sizes the
 * ad view from the placement's full-width and frameless flags, detaches the view from any previous
 * parent and adds it. The bound flag makes bindTo a no-op until unbindFrom clears it.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InfeedPlacement;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public class InfeedAdContainer {
    private Context context;
    private String requestId;
    private AdUnit adUnit;
    private View adView;
    private Placement placement;
    /**
     * True only after an ad view was actually added; a failed bindTo leaves it false so a later
     * call retries.
     */
    private boolean bound;

    public InfeedAdContainer(Context ctx, InfeedPlacement placement, String requestId) {
        this.context = ctx;
        this.requestId = requestId;
        this.placement = placement;
        this.bound = false;
    }

    public void bindTo(ViewGroup viewGroup) {
        if(bound) return;

        try {
            // A lookup or non-infeed failure is only logged; the null check below then stops
            // binding.
            setAd(placement.getAdRequestById(requestId).getAdProvider().getAd());
        } catch (DioSdkException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }

        if(adUnit == null || adView == null) return;

        RelativeLayout.LayoutParams lp;
        boolean fullwidth = ((InfeedPlacement)placement).isFullWidth();
        boolean frameless = ((InfeedPlacement)placement).isFrameless();

        if(fullwidth) {
            int width = Controller.getInstance().deviceDescriptor.getPxWidth();
            // Full width uses a 6:5 box: a 1000 px screen gives an 833 px height.
            int height = (int) ((float) width * 0.8333333f);
            if(frameless && adUnit instanceof VideoAd) {
                // Frameless video instead follows the ad's own aspect: a 640x360 ad on 1000 px
                // gives 0.5625 and 562 px.
                float ratio = (float) adUnit.getHeight()/(float)adUnit.getWidth();
                height = (int)((float)width * ratio);
            }
            lp = new RelativeLayout.LayoutParams(width, height);
        }
        else {
            if(frameless && adUnit instanceof VideoAd) {
                // Outside full width, every ad gets a fixed 300x250 dp box.
                lp = new RelativeLayout.LayoutParams(adUnit.dpToPx(300), adUnit.dpToPx(250));

            }
            else {
                lp = new RelativeLayout.LayoutParams(adUnit.dpToPx(300), adUnit.dpToPx(250));
            }
        }

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        // RelativeLayout params are set on the host only when it has no parent or a RelativeLayout
        // parent, matching the parent's expected params type.
        if (viewGroup.getParent() == null || viewGroup.getParent() instanceof RelativeLayout) {
            viewGroup.setLayoutParams(lp2);
        }

        // A View can have one parent only; addView would throw if the ad view were still attached
        // elsewhere, such as a previous host.
        ViewGroup prevViewGroup = (ViewGroup) adView.getParent();
        if (prevViewGroup != null ) {
            prevViewGroup.removeView(adView);
        }

        viewGroup.addView(adView);
        bound = true;
    }


    public void  unbindFrom(ViewGroup unbindFromViewGroup) {
        if (unbindFromViewGroup != null) {
            // Removes every child of the given group, not just the ad view. The flag is cleared
            // even when the group is null.
            unbindFromViewGroup.removeAllViews();
        }
        bound = false;
    }

    public boolean isBoundToParent() {
        return bound;
    }

    public void updateContext(Context ctx) {
        // The stored context is used by the next render in setAd.
        context = ctx;
    }

    /**
     * A null ad is ignored and a non-infeed ad throws. An already rendered ad is not rendered
     * again. Render or view errors are only logged, leaving adView null.
     */
    private void setAd(AdUnit ad) throws DioSdkException {
        if(ad != null) {
            if(ad instanceof InfeedAdInterface){
                adUnit = ad;
                // Cleared first so a failed render can't leave the previous ad's view in place.
                adView = null;
                try {
                    if(!adUnit.hasBeenRendered()){
                        adUnit.render(this.context);
                    }
                    adView = ((InfeedAdInterface) adUnit).getView();

                } catch (DioSdkInternalException e) {
                    Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
                } catch (AdViewException e) {
                    Log.e(getClass().getSimpleName(), "Player is not defined");
                }
            }
            else{
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
        }
    }

    /**
     * Creates an empty host layout that fills the parent's width and wraps its height, ready for
     * bindTo.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout adView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(lp);
        return adView;
    }
}
