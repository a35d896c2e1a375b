/*
 * Banner form of the mediated in-feed ad: it reuses the in-feed loading path but sizes the slot as
 * a banner. render replaces the in-feed version entirely without calling it, so banners never get
 * the full-width scaling step.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MediatedBanner extends MediatedInfeed {
    public MediatedBanner(JSONObject adData) {
        super(adData);
        // Set after super, so it overrides the INFEED type that the parent constructor assigns.
        adUnitType = AdUnitType.BANNER;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void render(Context ctx) throws DioSdkInternalException {
        // adLayout exists only after the provider's onAdLoaded, so rendering before a load ends
        // here and reports onFailedToShow.
        if (adLayout == null) {
            Controller.getInstance().logError("Failed to get ad layout", getDescription(), ErrorLevel.ErrorLevelError);

            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error("Failed to get ad layout")));
            }
            return;
        }

        this.context = new WeakReference<>(ctx);
        this.beenRendered = true;

        RelativeLayout.LayoutParams layoutParams;

        // A parent that is not a RelativeLayout gives other params and makes the cast fail; fresh
        // match-parent params are used instead.
        try {
            layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        } catch (Exception e) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The slot is forced to 320 by 50, converted through dpToPx and centered in the parent.
        layoutParams.width = AdUnit.dpToPx(Banner.BANNER_WIDTH);
        layoutParams.height = AdUnit.dpToPx(Banner.BANNER_HEIGHT);

        adLayout.setLayoutParams(layoutParams);
    }
}
