package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.HeadlineVideo;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

/* This is the container for the HeadlineVideo ad view. The view is sized to the device width,
 * keeping the ad's ratio and adding a footer. The ad view is added only once within the bindTo()
 * method. Invoke unbindFrom() with the parent view where it is bound to remove it.
 *
 * Use the static method getAdView() to get a relative layout with a predefined layoutParams for
 * HeadlineVideoAdContainer.
 *
 */

public class HeadlineVideoAdContainer {
    private Placement placement;
    private AdUnit adUnit;
    private Context context;
    private String requestId;
    private boolean bound;
    private View view;

    public static int FOOTER_HEIGHT = 60;

    public HeadlineVideoAdContainer(Context context, Placement outStreamPlacement, String requestId) {
        this.context = context;
        this.requestId = requestId;
        placement = outStreamPlacement;

        bound = false;
    }

    /**
     * A null ad leaves the current ad and view unchanged, and an ad that is not a HeadlineVideo is
     * rejected. Rendering happens only once per ad. If rendering or getView fails, view is left
     * null.
     */
    private void loadAd(AdUnit ad) throws DioSdkException {
        if(ad != null) {
            if (!(ad instanceof HeadlineVideo)) {
                throw new DioSdkException("trying to load a non-infeed ad as infeed (outstream)");
            }

            this.adUnit = ad;
            view = null;

            try {
                if(!ad.hasBeenRendered()) {
                    adUnit.render(context);
                }

                view = ((HeadlineVideo) ad).getView();
            } catch (DioSdkInternalException e) {
                Log.e("OutStreamContainer", e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e("OutStreamContainer", "Player is not defined.");

                e.printStackTrace();
            }
        }
    }

    /**
     * Wrapper that fills the parent's width, with a height that follows its content.
     */
    public static RelativeLayout getAdView(Context context){
        RelativeLayout adView = new RelativeLayout(context);
        ViewGroup.LayoutParams adViewParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(adViewParams);

        return adView;
    }

    /**
     * Only the first successful call attaches the view. Without an ad or view it returns while
     * still unbound, so a later call retries.
     */
    public void bindTo(ViewGroup parent) {
        if (bound) {
            return;
        }

        try {
            loadAd(placement
                    .getAdRequestById(requestId)
                    .getAdProvider()
                    .getAd());
        } catch (DioSdkException e){
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }

        if (null == adUnit || null == view){
            return;
        }

        int width = Controller.getInstance().deviceDescriptor.getPxWidth();

        // Height keeps the ad's ratio at device width, plus the footer. For example, a 640x360 ad
        // on a 1080 px screen gives 1080 * 0.5625 = 607 (truncated), before the footer is added.
        float adRatio = (float) adUnit.getHeight() / adUnit.getWidth();

        int height = (int) (width * adRatio);
        height += AdUnit.dpToPx(FOOTER_HEIGHT);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(width, height);

        view.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams containerLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        // CENTER_IN_PARENT takes effect only when parent itself sits in a RelativeLayout.
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (parent.getParent() == null || parent.getParent() instanceof RelativeLayout) {
            parent.setLayoutParams(containerLayoutParams);
        }

        // A View can have only one parent, and addView throws IllegalStateException if it is still
        // attached elsewhere.
        ViewGroup visibleAdView = (ViewGroup) view.getParent();
        if (null != visibleAdView){
            visibleAdView.removeView(view);
        }

        parent.addView(view);

        bound = true;
    }

    /**
     * Removes every child of parent, not only the ad view. bound is cleared even when parent is
     * null.
     */
    public void unbindFrom(ViewGroup parent) {
        if (parent != null) {
            parent.removeAllViews();
        }

        bound = false;
    }

    public boolean isBoundToParent() {
        return bound;
    }

    /**
     * Affects only renders done later in loadAd.
     */
    public void updateContext(Context context) {
        this.context = context;
    }
}
