/*
 * Holds what the inline ad containers share: the placement, the request id that picks the ad
 * within it, and the adView that subclasses fill when they render. Subclasses call bindTo first,
 * which only logs the attempt, and then attach their own views. unbindFrom removes adView from the
 * parent it is given.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.tools.MessageLogger;

public abstract class InlineContainer {
  protected View adView;
  protected final Placement placement;
  protected final String requestId;

  protected InlineContainer(Placement placement, String requestId) {
    this.placement = placement;
    this.requestId = requestId;
  }

  /**
   * Creates a full-width, content-height RelativeLayout and touches no instance state.
   */
  public static RelativeLayout getAdView(Context context) {
    RelativeLayout adView = new RelativeLayout(context);

    RelativeLayout.LayoutParams adViewParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    adView.setLayoutParams(adViewParams);
    return adView;
  }

  public void bindTo(ViewGroup parent) {
    Controller.getInstance().logMessage("Trying to bind ad (" + this.requestId + ") from placement " + this.placement.getId() + " to " + parent, MessageLogger.COLLECT_REPORT, "DIO_SDK");
  }

  public void unbindFrom(ViewGroup parent) {
    parent.removeView(this.adView);
  }
}
