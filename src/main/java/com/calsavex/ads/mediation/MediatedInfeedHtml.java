/*
 * Renders a mediated HTML in-feed ad by giving its ad layout the fixed in-feed size, centering it,
 * and scaling it to the device width when the placement is full-width. render must run before the
 * view is shown, because it records the context and the rendered flag. getView hands back the
 * container's layout rather than adLayout itself.
 */
package com.calsavex.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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

public class MediatedInfeedHtml extends MediatedInlineAd implements InfeedAdInterface {
	public MediatedInfeedHtml(JSONObject theAd) {
		super(theAd);
		this.adUnitType = AdUnitType.INFEED;
	}

	@SuppressLint("ClickableViewAccessibility")
	public void render(final Context ctx) throws DioSdkInternalException {
		// With no layout there is nothing to show, so the listener, when one is set, gets an
		// ErrorShowAd failure and beenRendered stays false.
		if (adLayout == null) {
			if(eventListener != null) {
				eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, "Failed to get ad layout"));
			}
			return;
		}

		this.context = new WeakReference<>(ctx);
		beenRendered = true;

		RelativeLayout.LayoutParams lp;
		try {
			// The cast fails when the layout carries params of another type, and fresh
			// match-parent params replace them. The fixed width and height set below override the
			// match-parent values either way.
			lp = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
		} catch(Exception e) {
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		lp.setMargins(0, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.width = AdUnit.dpToPx(Infeed.INFEED_WIDTH);
		lp.height = AdUnit.dpToPx(Infeed.INFEED_HEIGHT);

		adLayout.setLayoutParams(lp);

		InfeedPlacement placement;

		try {
			placement = (InfeedPlacement) Controller.getInstance().getInlineSubPlacement(getPlacementId(), AdUnitType.INFEED);
		} catch (Exception e) {
			// Any failure in the lookup or the cast reaches the caller as an error-level internal
			// exception, after the layout has already been resized.
			throw new DioSdkInternalException(e, ErrorLevel.ErrorLevelError);
		}

		if (placement.isFullWidth()) {
			// Scale is the screen width over the 300-unit width, e.g. 1080 / 900 = 1.2 when
			// dpToPx(300) is 900. Both axes use it to keep the aspect ratio.
			float ratio = (float) Controller.getInstance().deviceDescriptor.getPxWidth() / (float) AdUnit.dpToPx(Infeed.INFEED_WIDTH);
			adLayout.setScaleX(ratio);
			adLayout.setScaleY(ratio);
		}
	}

	@Override
	public boolean isHeadline() {
		return false;
	}

	@Override
	public View getView() {
		return this.container.getLayout();
	}
}
