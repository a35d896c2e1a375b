/*
 * Places a rendered banner ad inside a centered wrapper and attaches that wrapper to a host
 * ViewGroup. bindTo asks getWrapperView, which builds the wrapper on first use through loadAdView.
 * loadAdView fetches the ad for requestId from the placement, and renderAd stores the ad and its
 * view in the ad and adView fields. If loading fails the wrapper stays null, so the next bindTo
 * tries again.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.placements.Placement;

public class BannerContainer extends InlineContainer {
  /**
   * Set by renderAd only for ads that implement InfeedAdInterface.
   */
  private AdUnit ad;
  /**
   * Built once and reused, so a later bind moves this same view to the new parent.
   */
  private RelativeLayout wrapper;

  public BannerContainer(Placement placement, String requestId) {
    super(placement, requestId);
  }

  private void loadAdView(Context context) {
    try {
      // This local ad shadows the field only inside the try block.
      AdUnit ad = placement.getAdRequestById(requestId).getAd();
      this.renderAd(ad, context);
    } catch (Exception e) {
      // A non-infeed ad makes renderAd throw and lands here, leaving wrapper null.
      e.printStackTrace();
      return;
    }

    // Here ad is the field again, so this checks what renderAd stored, not the value fetched
    // above.
    if (ad != null && adView != null) {
      // A zero width or height falls back to 320 by 50 before dpToPx.
      int width =
          AdUnit.dpToPx(ad.getWidth() == 0 ? Banner.BANNER_WIDTH : ad.getWidth());
      int height =
          AdUnit.dpToPx(
              ad.getHeight() == 0 ? Banner.BANNER_HEIGHT : ad.getHeight());

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      adView.setLayoutParams(params);
      wrapper = new RelativeLayout(context);
      RelativeLayout.LayoutParams wrapperParams =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      wrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      wrapper.setLayoutParams(wrapperParams);

      // A view can have only one parent, and addView throws on a view that already has one, so
      // adView is detached from any earlier wrapper first.
      if (adView.getParent() != null) {
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
      }
      wrapper.addView(adView);
    }
  }

  private void renderAd(AdUnit ad, Context context) throws DioSdkException {
    if (ad != null) {
      if (ad instanceof InfeedAdInterface) {
        this.ad = ad;
        try {
          // An ad rendered before skips render, but getView is still called to fetch its view.
          if (!ad.hasBeenRendered()) {
            this.ad.render(context);
          }
          this.adView = ((InfeedAdInterface) this.ad).getView();
        } catch (Exception e) {
          Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }
      } else {
        throw new DioSdkException("trying to load a non-infeed ad as infeed");
      }
    }
  }

  private View getWrapperView(Context context) {
    if (wrapper == null) {
      this.loadAdView(context);
    }
    return this.wrapper;
  }

  @Override
  public void bindTo(ViewGroup parent) {
    super.bindTo(parent);

    Context context = parent.getContext();

    View view = this.getWrapperView(context);
    if (view != null) {
      // Detaching the wrapper from its previous host lets the same wrapper move between hosts.
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      parent.addView(view);
    }
  }
}
