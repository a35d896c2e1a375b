/*
 * Places a placement's feed interstitial ad inside a host view in a RecyclerView and drives its
 * sticky behaviour. bindTo looks up the ad by request id, renders it if needed, sizes it to the
 * list's inner height, attaches it, and registers a scroll listener and a viewability listener.
 * When the ad becomes fully visible (or its bottom shows) while sticky, the list scrolls to it and
 * drags are swallowed for the hold period, with a progress bar filling and a footer label revealed
 * at the end. The boundToParent flag, set once that branch runs and cleared by unbindFrom, makes
 * later bindTo calls return early.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.FeedInterstitialPlacement;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.FeedInterstitial;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.FeedInterstittialAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InfeedScrollListener;

public class FeedInterstitialContainer {
    public static final String TAG = "FeedInterContainer";
    private Context context;
    private Placement placement;
    private String requestId;
    private View adView;
    private FeedInterstittialAdInterface feedAd;
    private boolean boundToParent;
    private InfeedScrollListener scrollListener;
    private RecyclerView scrollParent;
    /**
     * Measurer that already has this container's viewability listener; compared by identity so a
     * repeated bind does not add a second listener.
     */
    private Object viewabilityTarget;
    private Integer adPosition;
    /**
     * Kept in a field so the ad's click listener can end the running hold early.
     */
    private CountDownTimer holdTimer;

    public FeedInterstitialContainer(Context context, FeedInterstitialPlacement placement, String requestId, int adPosition) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
        this.adPosition = adPosition;
        this.boundToParent = false;
    }

    public void bindTo(final ViewGroup attachedTo, final ViewGroup parent) {
        if (boundToParent)
            return;

        try {
            // If the lookup throws, feedAd keeps whatever value an earlier bind left in it, so the
            // null check below only stops a first bind.
            feedAd = (FeedInterstittialAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }

        if (feedAd == null)
            return;

        try {
            // Rendering happens once per ad; later binds reuse the view that was already built.
            if(!feedAd.hasBeenRendered())
                feedAd.render(context);
            adView = feedAd.getView();
        } catch (AdViewException e) {
            Log.e(getClass().getSimpleName(), "Player is not defined");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        if (adView == null) {
            return;
        }

        final int pxWidth = Controller
                .getInstance()
                .deviceDescriptor
                .getPxWidth();

        // The ad fills the list's height inside its vertical padding, e.g. a 1920 px list with 40
        // px top and bottom padding gives a 1840 px ad.
        int adHeight = parent.getHeight() - parent.getPaddingBottom() - parent.getPaddingTop();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pxWidth, adHeight);
        adView.setLayoutParams(params);

        final ViewGroup.LayoutParams parentParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        attachedTo.setLayoutParams(parentParams);

        // An Android view can have only one parent, so it is detached from any previous host
        // before addView, which would otherwise throw.
        ViewGroup oldParent = (ViewGroup) adView.getParent();

        if (oldParent != null) {
            oldParent.removeView(adView);
        }

        if (attachedTo.getChildCount() > 0)
            attachedTo.removeAllViews();

        attachedTo.addView(adView, 0);

        // Drops the listener from the previous bind so repeated binds do not stack scroll
        // listeners on the list.
        if (scrollParent != null)
            scrollParent.removeOnScrollListener(scrollListener);
        scrollListener = new InfeedScrollListener(adPosition, feedAd);
        // parent must be a RecyclerView; any other ViewGroup fails this cast.
        scrollParent = (RecyclerView) parent;
        scrollParent.addOnScrollListener(scrollListener);

        if (viewabilityTarget == feedAd.getViewablityMeasurer())
            return;
        viewabilityTarget = feedAd.getViewablityMeasurer();

        feedAd.getViewablityMeasurer().addOnViewabilityChangeListener((percentageVisible, position) -> {
            // While sticky and at least partly visible, the footer is pushed below the ad by the
            // label's measured height so the scroll-to-continue label stays hidden; video ads sit
            // in a RelativeLayout, others in a FrameLayout anchored to the bottom.
            if (percentageVisible>0 && feedAd.isSticky()) {
                if (feedAd instanceof FeedInterstitial.FeedInterstitialVideoAd) {
                    ((RelativeLayout.LayoutParams) feedAd.getFooterLayout().getLayoutParams()).bottomMargin =
                            -feedAd.getScrollToContinue().getMeasuredHeight();
                    feedAd.getFooterLayout().requestLayout();
                } else {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) feedAd.getFooterLayout().getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.bottomMargin = -feedAd.getScrollToContinue().getMeasuredHeight();
                    feedAd.getFooterLayout().requestLayout();
                }
            }

            if ((percentageVisible >= 100 || position == ViewabilityMeasurer.POSITION.BOTTOM_IS_VISIBLE)
                    && feedAd.isSticky()) {
                final RecyclerView list = scrollParent;
                // Swallows touches while the list is being dragged, holding the ad in place
                final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                        return recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
                    }
                };

                // Snaps the list onto the ad and blocks drags so the user cannot scroll past it
                // during the hold.
                list.smoothScrollToPosition(adPosition);
                list.addOnItemTouchListener(touchListener);

                if (feedAd.getHoldPeriod() > 0) {
                    final ProgressBar progressBar = feedAd.addProgressBar();
                    progressBar.setVisibility(View.VISIBLE);
                    // Progress is measured in milliseconds: a 5 s hold gives a maximum of 5000,
                    // and with 3200 ms left onTick sets 5000 - 3200 = 1800.
                    progressBar.setMax(feedAd.getHoldPeriod() * 1000);
                    holdTimer = new CountDownTimer(feedAd.getHoldPeriod() * 1000, 10) {
                        public void onTick(long millisUntilFinished) {
                            int progressLevel = feedAd.getHoldPeriod() * 1000 - (int) millisUntilFinished;
                            progressBar.setProgress(progressLevel);
                        }

                        // Ends the hold by releasing the list, hiding the bar and sliding the
                        // footer up by the label height, undoing the negative margin set when the
                        // ad first appeared.
                        public void onFinish() {
                            ((AdUnit) feedAd).removeOnClickListener();
                            list.removeOnItemTouchListener(touchListener);
                            progressBar.setVisibility(View.GONE);

                            feedAd.getScrollToContinue().setVisibility(View.VISIBLE);
                            // Below API 14 view animations are unavailable, so the margin is reset
                            // directly instead.
                            if (Build.VERSION.SDK_INT >= 14) {
                                feedAd.getFooterLayout()
                                        .animate()
                                        .translationYBy(-feedAd.getScrollToContinue().getMeasuredHeight())
                                        .start();
                            } else {
                                if (feedAd instanceof FeedInterstitial.FeedInterstitialVideoAd) {
                                    ((RelativeLayout.LayoutParams) feedAd.getFooterLayout().getLayoutParams()).bottomMargin = 0;
                                } else {
                                    ((FrameLayout.LayoutParams) feedAd.getFooterLayout().getLayoutParams()).bottomMargin = 0;
                                }
                            }

                            cancel();
                        }
                    };

                    ((AdUnit)feedAd).setOnClickListener(new AdUnit.OnClickListener() {

                        @Override
                        public void onClick() {
                            // Clicking the ad ends the hold at once by running the same finish
                            // steps the timer would.
                            if (holdTimer != null) {
                                holdTimer.onFinish();
                                holdTimer.cancel();
                            }
                            ((AdUnit)feedAd).removeOnClickListener();
                            feedAd.setSticky(false);
                        }
                    });

                    holdTimer.start();

                } else {
                    // With no hold period there is nothing to wait for, so drags are allowed again
                    // right away.
                    list.removeOnItemTouchListener(touchListener);
                }

                // Clearing sticky stops both branches of this listener from running again for this
                // ad.
                feedAd.setSticky(false);
                boundToParent = true;
            }
        });
    }

    /**
     * Empties the host and clears the flag so the next bindTo attaches the ad again; the scroll
     * listener stays registered on the list.
     */
    public void unbindFrom(ViewGroup attachedTo) {
        if (attachedTo != null) {
            attachedTo.removeAllViews();
        }
        boundToParent = false;
    }

    public boolean isBoundToParent() {
        return boundToParent;
    }

    /**
     * The new context is used only when the next bindTo has to render the ad.
     */
    public void updateContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Builds an empty full-width, wrap-height RelativeLayout that can serve as a host view for
     * bindTo.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout adView = new RelativeLayout(context);
        adView.setLayoutParams(params);
        return adView;
    }

}
