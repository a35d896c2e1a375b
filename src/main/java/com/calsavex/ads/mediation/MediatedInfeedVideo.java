/*
 * Renders a mediated in-feed video ad by sizing its ad layout the same way as the HTML variant,
 * then wrapping the container's layout in a cover layout that adds an optional sponsor label and
 * advertiser domain. The label and advertiser settings are read from the ad JSON in the
 * constructor. render builds the cover and delays placement-specific customization until the cover
 * is attached to a window. getView returns that cover, so it is null before render and after
 * close.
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
import com.calsavex.ads.containers.InfeedVideoCoverLayout;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.placements.InfeedPlacement;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MediatedInfeedVideo extends MediatedInlineAd implements InfeedAdInterface {
	private final int labelHide;
	private final String labelText;
	private final int advertiserHide;
	private InfeedVideoCoverLayout coverLayout;

	public MediatedInfeedVideo(JSONObject theAd) {
		super(theAd);
		this.adUnitType = AdUnitType.INFEED;
		// optInt yields 0 when the key is absent, so the label and the advertiser are shown unless
		// their flag is exactly 1.
		this.labelHide = theAd.optInt("adLabelHide");
		this.labelText = theAd.optString("adLabelText", "SPONSORED");
		this.advertiserHide = theAd.optInt("advertiserHide");
	}

	@SuppressLint("ClickableViewAccessibility")
	public void render(final Context ctx) throws DioSdkInternalException {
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
			throw new DioSdkInternalException(e, ErrorLevel.ErrorLevelError);
		}

		coverLayout = new InfeedVideoCoverLayout(
			ctx,
			placement.isFullWidth(),
			isShowTitle(), labelText,
			isShowButton(),"",
			isShowAdvertiser(),
			(isShowAdvertiser()) ? adomain.get(0) : null
		);

		coverLayout.setAllowSwipeOff(true);
		coverLayout.setApplyHeadline(this.isHeadline());

		coverLayout.addVideoView(this.container.getLayout());

		coverLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// The null check skips customization if close cleared the cover before it was
				// attached. Removing the listener limits customization to the first attachment.
				if (coverLayout != null) {
					coverLayout.customizeLayout(placement);
					coverLayout.removeOnAttachStateChangeListener(this);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {

			}
		});
	}

	@Override
	public View getView() {
		return coverLayout;
	}

	@Override
	public boolean isHeadline() {
		return false;
	}

	public boolean isShowButton() {
		return false;
	}

	public boolean isShowAdvertiser() {
		return advertiserHide != 1 && !adomain.isEmpty() && !adomain.get(0).isEmpty();
	}

	public boolean isShowTitle() {
		return labelHide != 1;
	}

	@Override
	public void close() {
		super.close();
		// Dropping the reference after the base cleanup makes getView return null and stops a
		// pending attach listener from customizing the cover.
		if (coverLayout != null) {
			coverLayout.destroyDrawingCache();
			coverLayout = null;
		}
	}
}
