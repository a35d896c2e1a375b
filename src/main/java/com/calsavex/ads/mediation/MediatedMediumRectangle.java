/*
 * Sizes and centres a medium-rectangle ad inside a RelativeLayout, building on the infeed
 * mediation ad it extends. The constructor sets the unit type. render works only when the
 * inherited adLayout is already set; otherwise it reports a failure and changes nothing. When
 * adLayout exists, render stores the context, marks the ad rendered and rewrites the layout
 * parameters of adLayout.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.AdEventListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MediatedMediumRectangle extends MediatedInfeed {
    public MediatedMediumRectangle(JSONObject adData) {
        super(adData);
        this.adUnitType = AdUnitType.MEDIUMRECTANGLE;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void render(Context context) throws DioSdkInternalException {
        // With no layout there is nothing to size, so the error is logged and sent to the listener
        // if one is attached, and beenRendered stays false.
        if (adLayout == null) {
            String errorMessage = "Failed to get ad layout";
            Controller.getInstance().logError(errorMessage,
                    getDescription(), ErrorLevel.ErrorLevelError);
            // The field is copied to a local so the null check and the call use the same
            // reference.
            AdEventListener listener = eventListener;
            if (listener != null) {
                listener.onFailedToShow(
                        this,
                        new DIOError(DioErrorCode.ErrorShowAd, new Error(errorMessage))
                );
            }
            return;
        }

        // Held weakly so this ad does not keep the Context alive.
        this.context = new WeakReference<>(context);
        beenRendered = true;

        RelativeLayout.LayoutParams layoutParams;
        // If the existing params are not RelativeLayout params, the cast throws and fresh
        // MATCH_PARENT params are used instead.
        try {
            layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        } catch (Exception err) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        layoutParams.setMargins(0, 0, 0, 0);

        // Adds centring to any rules the params already carry.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Fixed 300 by 250 size, each value passed through dpToPx. This replaces whatever width
        // and height the params already had.
        layoutParams.width = AdUnit.dpToPx(300);
        layoutParams.height = AdUnit.dpToPx(250);

        adLayout.setLayoutParams(layoutParams);
    }
}
