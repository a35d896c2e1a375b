/*
 * In-feed mediated ad. After the inherited preload builds adLayout, render sizes it to the fixed
 * in-feed slot and centers it. For full-width placements it also scales the slot to the screen
 * width. The placement settings are fetched from the Controller by this ad's placement id at
 * render time.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.Infeed;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.placements.InfeedPlacement;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MediatedInfeed extends MediatedInlineAd implements InfeedAdInterface {

    public MediatedInfeed(JSONObject adData) {
        super(adData);
        // Set after super, and the banner subclass overrides it again in turn.
        this.adUnitType = AdUnitType.INFEED;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void render(Context ctx) throws DioSdkInternalException {
        // Guards against render before onAdLoaded has created the layout; the listener gets
        // onFailedToShow and no state changes.
        if (adLayout == null) {
            Controller.getInstance().logError("Failed to get ad layout", getDescription(), ErrorLevel.ErrorLevelError);

            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error("Failed to get ad layout")));
            }
            return;
        }

        // The context is held weakly, and the rendered flag is set only once a layout exists.
        this.context = new WeakReference<>(ctx);
        this.beenRendered = true;

        RelativeLayout.LayoutParams layoutParams;

        // Falls back to match-parent params when the layout's params are not RelativeLayout params
        // and the cast throws.
        try {
            layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        } catch (Exception e) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.width = AdUnit.dpToPx(Infeed.INFEED_WIDTH);
        layoutParams.height = AdUnit.dpToPx(Infeed.INFEED_HEIGHT);

        adLayout.setLayoutParams(layoutParams);

        InfeedPlacement placement;

        try {
            // A lookup or cast failure surfaces as an internal SDK exception, after the slot size
            // has already been applied.
            placement = (InfeedPlacement) Controller.getInstance().getInlineSubPlacement(getPlacementId(), AdUnitType.INFEED);
        } catch (Exception e) {
            throw new DioSdkInternalException(e, ErrorLevel.ErrorLevelError);
        }

        // Full-width placements scale the whole slot by one factor, so the 300-unit width spans
        // the screen and the aspect ratio is kept. For example, a 1080 px screen with
        // dpToPx(300) = 900 gives a scale of 1.2.
        if (placement.isFullWidth()) {
            float scale = (float) Controller.getInstance().deviceDescriptor.getPxWidth() / AdUnit.dpToPx(Infeed.INFEED_WIDTH);

            adLayout.setScaleX(scale);
            adLayout.setScaleY(scale);
        }
    }

    /**
     * Returns the container's root layout, which wraps adLayout.
     */
    @Override
    public View getView() {
        return container.getLayout();
    }

    @Override
    public boolean isHeadline() {
        return false;
    }

}
