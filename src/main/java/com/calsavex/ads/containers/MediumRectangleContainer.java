/*
 * Shows an in-feed medium-rectangle ad centred in a host ViewGroup. On the first bindTo it looks
 * up the ad for the request, renders it if needed, and sizes its view from the ad's dp dimensions.
 * It then wraps the view in a centred RelativeLayout that is cached in adWrapper. Later binds move
 * that same wrapper into the new host. If loading fails the wrapper stays null, nothing is added,
 * and the next bind tries again.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.placements.Placement;

public class MediumRectangleContainer extends InlineContainer {
    private RelativeLayout adWrapper;
    private AdUnit ad;

    public MediumRectangleContainer(Placement placement, String requestId) {
        super(placement, requestId);
    }

    /**
     * Any exception from the lookup, or from the type check in renderAd, ends loading with no
     * wrapper built.
     */
    private void loadAd(Context context){
        try {
            renderAd(placement.getAdRequestById(requestId).getAd(), context);

        } catch (Exception e){
            e.printStackTrace();
            return;
        }

        // A missing ad or view leaves adWrapper null, so getOrCreateWrapper will call loadAd
        // again.
        if (ad != null && adView != null) {
            // A zero ad size falls back to 300 x 250. Both values go through AdUnit.dpToPx
            // before becoming layout params.
            int width = ad.getWidth() != 0 ? ad.getWidth() : 300;
            int height = ad.getHeight() != 0 ? ad.getHeight() : 250;
            int pxW = AdUnit.dpToPx(width);
            int pxH = AdUnit.dpToPx(height);

            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(pxW, pxH);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.adView.setLayoutParams(adLayoutParams);

            adWrapper = new RelativeLayout(context);
            RelativeLayout.LayoutParams adWrapperLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );
            adWrapperLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adWrapper.setLayoutParams(adWrapperLayoutParams);

            ViewGroup adViewContainer;

            // The view is detached from any former parent, because addView throws
            // IllegalStateException for a view that already has one.
            if (adView.getParent() != null) {
                adViewContainer = (ViewGroup)adView.getParent();
                adViewContainer.removeView(adView);
            }

            adWrapper.addView(adView);
        }
    }

    private void renderAd(AdUnit ad, Context context) throws DioSdkException {
        if (ad != null){
            // Ads that do not implement InfeedAdInterface are rejected, and loadAd catches the
            // resulting exception.
            if (!(ad instanceof InfeedAdInterface)){
                throw new DioSdkException("Cannot load ad, current ad unit is not a MediumRectangle");
            }

            this.ad = ad;

            // A render failure is only logged, so adView keeps whatever value it had before.
            try {
                if(!ad.hasBeenRendered()){
                    ad.render(context);
                }
                this.adView = ((InfeedAdInterface) ad).getView();
            } catch (Exception e){
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            }

        }
    }

    /**
     * The ad is built lazily on the first call, or on any later call while an earlier attempt has
     * left adWrapper null.
     */
    private View getOrCreateWrapper(Context context){
        if (adWrapper == null){
            loadAd(context);
        }

        return adWrapper;
    }

    @Override
    public void bindTo(ViewGroup viewGroup) {
        super.bindTo(viewGroup);

        View wrapper = getOrCreateWrapper(viewGroup.getContext());

        if (wrapper != null){
            // The cached wrapper is moved out of its previous host first, since a view can have
            // only one parent.
            if (wrapper.getParent() != null) {
                ((ViewGroup) wrapper.getParent()).removeView(wrapper);
            }
            viewGroup.addView(wrapper);
        }
    }
}
