/*
 * Places an interscroller ad view inside a host ViewGroup that sits in a RecyclerView row, then
 * wires up scroll, fling and sticky behaviour around it. bindTo gets the ad from the placement by
 * request id, renders it once, sizes it, and moves it into the host. It then attaches a listener
 * that finds or uses the ad's adapter position. Non-sticky ads get their header shown plus an
 * optional fling cap. Sticky ads instead register a StickyViewabilityListener, which later scrolls
 * to the ad and holds it. The package-private fields are the state shared with those helper
 * listeners in this package.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;

public class InterscrollerContainer {

    public static final String TAG = "InterscrollerContainer";

    public static final int CATCH_SMOOTH_FACTOR = 1000;
    public static final String MESSAGE_BINDING_ERROR = "Set parent RecyclerView before binding Interscroller";

    /**
     * When true, bindTo returns at once. It is set after a non-sticky bind or by
     * StickyViewabilityListener once the hold starts, and cleared by unbindFrom.
     */
    boolean boundToParent = false;
    /**
     * Set while a sticky listener is registered but has not yet acted. It stops a rebind from
     * adding a second listener and skips the header and fling setup.
     */
    boolean stickyPending = false;
    /**
     * ThrottledFlingListener caps flings only while this is above zero.
     */
    int viewabilityPercent = 0;
    /**
     * The ad row's layout position in the RecyclerView. It stays null until supplied or found by
     * the scroll listener.
     */
    Integer adPosition;
    InterscrollerAdInterface ad;
    RecyclerView.OnScrollListener scrollListener;
    View adView;
    /**
     * Set by StickyViewabilityListener so that HoldClickListener can end the hold early.
     */
    CountDownTimer holdTimer;

    private Context context;
    private String requestId;
    private InterscrollerPlacement placement;
    private int interscrollerHeight;

    public InterscrollerContainer(@NonNull Context context, @NonNull InterscrollerPlacement placement, @NonNull String requestId, @Nullable Integer adPosition) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
        this.adPosition = adPosition;
        this.boundToParent = false;
    }

    /**
     * Builds a RelativeLayout that fills the parent's width and wraps its height.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout adView = new RelativeLayout(context);
        adView.setLayoutParams(lp);
        return adView;
    }

    /**
     * Does nothing once the ad is impressed. Otherwise it removes this container's earlier scroll
     * listener first, so that at most one is registered at a time.
     */
    private void attachPositionListener(final ViewGroup adContainer, RecyclerView recyclerView) {

        if (((AdUnit) this.ad).isImpressed())
            return;

        if (scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);
        if (this.adPosition != null) {
            recyclerView.addOnScrollListener(scrollListener = new InterScrollListener(this.adPosition, ad));
        } else {
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // Walks up from the host container to the view that is a direct child of the
                    // RecyclerView, because only such a child has a layout position. If the chain
                    // breaks before reaching the RecyclerView, it tries again on the next scroll.
                    try {
                        ViewGroup parent = adContainer;
                        ViewGroup oldParent = (ViewGroup) parent.getParent();
                        if (oldParent == null) return;

                        Log.e(TAG, "CHILD =  " + parent.getClass().getName());
                        Log.e(TAG, "PARENT =  " + oldParent.getClass().getName());

                        // walk up until the direct child of the RecyclerView is found
                        while (!(oldParent instanceof RecyclerView)) {
                            if (oldParent == null) return;
                            parent = oldParent;
                            oldParent = (ViewGroup) oldParent.getParent();
                            if (oldParent == null) return;
                            Log.e(TAG, "CHILD =  " + parent.getClass().getName());
                            Log.e(TAG, "PARENT =  " + oldParent.getClass().getName());
                        }

                        int adPos = recyclerView.getChildLayoutPosition(parent);
                        // Checks for null again because setPosition may have supplied a position
                        // in the meantime. Once the position is known, this discovery listener
                        // replaces itself with an InterScrollListener.
                        if (adPos != RecyclerView.NO_POSITION && adPosition == null) {
                            adPosition = adPos;
                            recyclerView.removeOnScrollListener(this);

                            recyclerView.addOnScrollListener(scrollListener = new InterScrollListener(adPosition, ad));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure, the listener removes itself so the walk is not retried
                        // on every scroll.
                        recyclerView.removeOnScrollListener(this);
                        Log.i(TAG, "Cannot get ad position, dwell and reveal options not available for Interscroller ad.");
                    }

                }
            });
        }
    }

    /**
     * A maxAcceleration of zero or less means no fling cap is installed.
     */
    private void attachFlingListener(RecyclerView recyclerView, int maxAcceleration) {
        if (maxAcceleration <= 0) {
            return;
        }

        this.ad.getViewablityMeasurer().addOnViewabilityChangeListener(new AutoFlingListener(this, recyclerView, maxAcceleration));
    }

    final void releaseSticky() {
        this.ad.setSticky(false);
        this.ad.lockFooter(false);
    }

    /**
     * The hold time is min(startPeriod / 2, 2) seconds, using integer division. For example, 5
     * gives 2 s, 3 gives 1 s, and 1 gives 0, which marks the ad impressed at once. After the timer
     * finishes, the ad is impressed and no longer sticky, but its footer lock is not released
     * here.
     */
    final void startHoldTimer(int startPeriod) {
        int minHoldPeriod = Math.min(startPeriod / 2, 2);
        if (minHoldPeriod <= 0) {
            ((AdUnit) this.ad).markImpressed();
        } else {
            new CountDownTimer(minHoldPeriod * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    ((AdUnit) ad).markImpressed();
                    ad.setSticky(false);
                    cancel();
                }
            }.start();
        }
    }

    /**
     * Uses the RecyclerView set on the placement, and throws DioSdkException if none has been set.
     */
    public void bindTo(ViewGroup attachedTo) throws DioSdkException {
        if (placement.getParentRecyclerView() != null) {
            bindTo(attachedTo, placement.getParentRecyclerView());
            return;
        }

        throw new DioSdkException(MESSAGE_BINDING_ERROR);
    }

    /**
     * keepVisible must be a RecyclerView, because it is cast to one below.
     */
    public void bindTo(ViewGroup attachedTo, ViewGroup keepVisible) {
        if (this.boundToParent) {
            return;
        }
        try {
            // If the lookup throws, ad keeps whatever value it had before, which may be null, and
            // the bind ends quietly.
            this.ad = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }

        if (this.ad != null && this.ad.isReadyToPlay(keepVisible.getContext())) {
            // A height set through setInterscrollerHeight wins. Zero falls back to the current
            // height of the RecyclerView.
            int height = this.interscrollerHeight;
            if (height == 0) {
                height = keepVisible.getHeight();
            }


            try {
                // Rendering and adjustLayoutSize happen only on the first bind. Later binds reuse
                // the rendered view and only reset its LayoutParams.
                if (!ad.hasBeenRendered()) {
                    this.ad.render(this.context);
                    this.ad.adjustLayoutSize(height);
                }
                this.adView = ad.getView();
            } catch (AdViewException e) {
                Log.e(InterscrollerContainer.class.getSimpleName(), "Player is not defined");
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
            }

            if (this.adView == null) {
                return;
            }
            int width = Controller.getInstance().deviceDescriptor.getPxWidth();
            ViewGroup.LayoutParams adViewLp = new RelativeLayout.LayoutParams(width, height);
            adView.setLayoutParams(adViewLp);

            // A View can have only one parent, so addView would throw if the ad were still
            // attached to an old host.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            // Clears the host so that the ad view is its only child.
            if (attachedTo.getChildCount() > 0) {
                attachedTo.removeAllViews();
            }
            attachedTo.addView(adView, 0);

            RecyclerView recyclerView = (RecyclerView) keepVisible;
            attachPositionListener(attachedTo, recyclerView);

            // For a non-sticky ad, the bind is complete here. A fling cap is added only until the
            // ad is impressed, and after that any fling listener is cleared.
            if (!ad.isSticky()) {
                if (!stickyPending) {
                    this.ad.showHeaderAndRemoveFooter();
                    if (((AdUnit) ad).isImpressed()) {
                        recyclerView.setOnFlingListener(null);
                    } else {
                        attachFlingListener(recyclerView, this.ad.getMaxAcceleration());
                    }
                }
                this.boundToParent = true;
                return;
            }
            // For a sticky ad, boundToParent stays false until the listener locks the ad in place.
            // Until then, repeated binds redo the layout but do not add another listener.
            if (!stickyPending) {
                stickyPending = true;

                this.ad.getViewablityMeasurer().addOnViewabilityChangeListener(new StickyViewabilityListener(
                        this,
                        recyclerView
                ));
            }
        }
    }

    /**
     * Clearing the host and the flag lets a later bindTo attach the ad again.
     */
    public void unbindFrom(final ViewGroup attachedTo) {
        if (attachedTo != null) {
            attachedTo.removeAllViews();
        }
        this.boundToParent = false;
    }

    public boolean isBoundToParent() {
        return boundToParent;
    }

    public void updateContext(Context ctx) {
        this.context = ctx;
    }

    public void setInterscrollerHeight(int height) {
        this.interscrollerHeight = height;
    }

    public void setPosition(Integer pos) {
        this.adPosition = pos;
    }
}
