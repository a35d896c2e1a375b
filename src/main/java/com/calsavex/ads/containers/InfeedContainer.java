/*
 * Renders the placement's infeed ad and makes its view the only child of a host ViewGroup, sized
 * by the placement's full-width setting. bindTo fetches the ad for requestId, and renderAd stores
 * it in the ad field and its view in adView. bindTo then sets the layout params and swaps the view
 * in. For headline ads, addScrollListener climbs to an enclosing RecyclerView and registers an
 * InfeedScrollListener, either at once when the host is attached or on the ad view's first attach.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Infeed;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InfeedScrollListener;
import com.calsavex.ads.placements.InfeedPlacement;
import com.calsavex.ads.placements.Placement;

public class InfeedContainer extends InlineContainer {
    /**
     * Set by renderAd, then read by bindTo and handed to the scroll listener.
     */
    private AdUnit ad;

    public InfeedContainer(Placement placement, String requestId) {
        super(placement, requestId);
    }

    private void renderAd(AdUnit ad, Context context) throws DioSdkException {
        if (ad != null) {
            if (ad instanceof InfeedAdInterface) {
                this.ad = ad;
                try {
                    // An ad rendered before skips render, but getView is still called to fetch its
                    // view.
                    if (!ad.hasBeenRendered()) {
                        this.ad.render(context);
                    }
                    this.adView = ((InfeedAdInterface) this.ad).getView();
                } catch (DioSdkInternalException | AdViewException e) {
                    e.printStackTrace();
                }
            } else {
                // bindTo logs this, and the ad and adView fields keep whatever an earlier bind
                // stored.
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
        }
    }

    /**
     * Walks up the ancestors, keeping parentHold as the direct child of superParent. At a
     * RecyclerView, parentHold is therefore the item view whose position the listener gets. A new
     * listener replaces the one added by an earlier bind of the same ad.
     */
    private void addScrollListener(ViewGroup parent) {
        // A parent that is not a ViewGroup, such as the window root, makes a cast throw, and the
        // empty catch ends the walk without registering a listener.
        try {
            ViewGroup parentHold = parent;
            ViewGroup superParent = (ViewGroup) parent.getParent();
            while (true) {
                if (superParent instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) superParent;
                    // The walk stops here without a listener when the recycler has no layout
                    // position for the item.
                    int position = recyclerView.getChildLayoutPosition(parentHold);

                    if (position == RecyclerView.NO_POSITION) return;

                    InfeedScrollListener infeedScrollListener =
                            new InfeedScrollListener((InfeedAdInterface) this.ad, position);

                    // The tag holds the listener from the previous registration so it can be
                    // removed before the new one is added. Without this, each rebind would leave
                    // one more listener on the recycler.
                    if (adView.getTag() instanceof InfeedScrollListener) {
                        recyclerView.removeOnScrollListener((InfeedScrollListener) adView.getTag());
                    }
                    recyclerView.addOnScrollListener(infeedScrollListener);
                    adView.setTag(infeedScrollListener);
                    break;
                }

                // A null parent means the view is detached or the top was reached with no
                // RecyclerView, so nothing is registered.
                if (superParent == null) break;

                parentHold = superParent;
                superParent = (ViewGroup) parentHold.getParent();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void bindTo(ViewGroup parent) {
        super.bindTo(parent);

        try {
            // This local shadows the field only inside the try, so the check below reads the field
            // set by renderAd.
            AdUnit ad = this.placement.getAdRequestById(this.requestId).getAd();
            this.renderAd(ad, parent.getContext());
        } catch (DioSdkException e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        if (ad != null && adView != null) {

            RelativeLayout.LayoutParams params;
            if (((InfeedPlacement) placement).isFullWidth()) {
                // Video ads get wrap-content params, so the ad view's own measurement decides
                // their size.
                if (ad.isVideo()) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    int fullWidth = Controller.getInstance().deviceDescriptor.getPxWidth();

                    // Keeps the infeed aspect ratio at the device's pixel width. Multiplying
                    // before dividing keeps the intermediate exact, and the integer division then
                    // truncates.
                    int fullHeight = fullWidth * Infeed.INFEED_HEIGHT / Infeed.INFEED_WIDTH;
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullHeight);
                }
            } else {

                params = new RelativeLayout.LayoutParams(AdUnit.dpToPx(Infeed.INFEED_WIDTH),
                        AdUnit.dpToPx(Infeed.INFEED_HEIGHT));
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            adView.setLayoutParams(params);
            ViewGroup parentVideo = (ViewGroup) adView.getParent();
            if (parentVideo != null) {
                parentVideo.removeView(adView);
            }
            // Clearing the host leaves the ad view as its only child, so a reused host never shows
            // an older view beside this one.
            if (parent.getChildCount() > 0) {
                parent.removeAllViews();
            }
            parent.addView(adView);

            if (((InfeedAdInterface) this.ad).isHeadline()) {
                // The parent chain up to a RecyclerView exists only once the host is attached, so
                // otherwise registration waits for the ad view's attach.
                if (ViewCompat.isAttachedToWindow(parent)) {
                    addScrollListener(parent);
                } else {
                    adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            // Here v is the ad view, so the walk starts one level below parent. It
                            // still stops at the RecyclerView's direct child, the item view. The
                            // listener then removes itself, so it registers once per bind.
                            addScrollListener((ViewGroup) v);
                            v.removeOnAttachStateChangeListener(this);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
                }
            }
        }
    }
}
