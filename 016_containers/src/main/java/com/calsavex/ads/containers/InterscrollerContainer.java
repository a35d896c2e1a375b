/*
 * Places a ready interscroller ad's view inside a RecyclerView item container and wires up its
 * scroll and viewability listeners. bindTo fetches the ad for requestId from the placement,
 * renders it once at the configured or RecyclerView height, moves its view into the container,
 * then attaches a scroll listener keyed to the ad's adapter position. Non-sticky ads show their
 * header and, until impressed, may get an acceleration listener; sticky ads get one
 * StickyViewabilityListener. The bound flag makes later bindTo calls do nothing until unbindFrom
 * clears it.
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
    /**
     * Timer step in milliseconds; scheduleImpression multiplies its seconds count by this value.
     */
    public static final int CATCH_SMOOTH_FACTOR = 1000;
    public static final String MESSAGE_BINDING_ERROR = "Set parent RecyclerView before binding Interscroller";
    private Context context;
    private String requestId;
    private InterscrollerPlacement placement;
    /**
     * Stays null until it is given to the constructor or setPosition, or found on the first scroll
     * where the container has a layout position.
     */
    Integer adPosition;
    View adView;
    boolean bound;
    boolean stickyAttached;
    private int interscrollerHeight;
    InterscrollerAdInterface ad;
    CountDownTimer timer;
    int pendingOffset = 0;
    RecyclerView.OnScrollListener scrollListener;

    public InterscrollerContainer(
            @NonNull Context context,
            @NonNull InterscrollerPlacement placement,
            @NonNull String requestID,
            @Nullable Integer adPosition) {
        this.context = context;
        this.requestId = requestID;
        this.placement = placement;
        this.adPosition = adPosition;
        this.bound = false;
    }

    public static RelativeLayout getAdView(Context context) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(lp);

        return rl;
    }

    private void attachScrollListener(final ViewGroup container, final RecyclerView recyclerView) {
        // An impressed ad needs no scroll tracking, so this returns before touching any existing
        // listener.
        if (((AdUnit) ad).isImpressed()) return;

        // Removing the previous listener keeps repeated binds from stacking listeners on the same
        // RecyclerView.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (adPosition != null) {
            recyclerView.addOnScrollListener(scrollListener = new InterScrollListener(adPosition, ad));
        } else {
            // With no known position, this temporary listener looks up the container's layout
            // position on each scroll and swaps itself for an InterScrollListener once the
            // position is found.
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    try {
                        int pos = recyclerView.getChildLayoutPosition(container);
                        // -1 means the container is not currently a laid-out child, so it waits
                        // for a later scroll.
                        if (pos != -1) {
                            if (adPosition == null) {
                                adPosition = pos;
                                recyclerView.removeOnScrollListener(this);
                                recyclerView.addOnScrollListener(scrollListener = new InterScrollListener(adPosition, ad));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Detaching on failure stops the same exception from recurring on every
                        // later scroll.
                        recyclerView.removeOnScrollListener(this);
                        Log.i(TAG, "Cannot get ad position, dwell and reveal options not available for Interscroller ad.");
                    }
                }
            });
        }
    }

    private void addAccelerationListener(final RecyclerView recyclerView, final int maxVelocity) {
        // A zero or negative limit means no acceleration listener is added.
        if (maxVelocity <= 0) {
            return;
        }

        ad.getViewablityMeasurer().addOnViewabilityChangeListener(new AccelerationViewabilityListener(this, recyclerView, maxVelocity));
    }


    final void unstick() {
        ad.setSticky(false);
        ad.lockFooter(false);
    }

    final void scheduleImpression(int posLast) {
        // Delay in seconds is posLast / 2, capped at 2: posLast 5 gives 2, so a 2000 ms timer;
        // posLast 1 gives 0, so the impression is marked at once.
        int timeLeft = Math.min(posLast / 2, 2);
        if (timeLeft <= 0) {
            ((AdUnit) ad).markImpressed();
        } else new CountDownTimer(timeLeft * CATCH_SMOOTH_FACTOR, CATCH_SMOOTH_FACTOR) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ((AdUnit) ad).markImpressed();
                ad.setSticky(false);
                this.cancel();
            }
        }.start();
    }

    public void bindTo(ViewGroup attachedTo) throws DioSdkException {
        // The one-argument overload works only after the placement holds its parent RecyclerView.
        if (placement.getParentRecyclerView() != null) {
            bindTo(attachedTo, placement.getParentRecyclerView());
        } else {
            throw new DioSdkException(MESSAGE_BINDING_ERROR);
        }
    }

    public void bindTo(ViewGroup interscrollerAdView, ViewGroup recyclerView) {

        if (bound) {
            return;
        }

        // A failed lookup is only logged and leaves ad at its previous value, so the null check
        // below decides whether binding goes on.
        try {
            ad = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }

        if (ad != null && ad.isReadyToPlay(recyclerView.getContext())) {

            int height;
            // A height from setInterscrollerHeight wins; 0 falls back to the RecyclerView's
            // height, so a 1920 px list gives a 1920 px ad.
            if (interscrollerHeight != 0) {
                height = interscrollerHeight;
            } else {
                height = recyclerView.getHeight();
            }


            try {
                // Rendering and sizing happen only once; later binds reuse the view the ad already
                // has.
                if (!ad.hasBeenRendered()) {
                    ad.render(context);
                    ad.adjustLayoutSize(height);
                }
                adView = ad.getView();
            } catch (AdViewException e) {
                Log.e(InterscrollerContainer.class.getSimpleName(), "Player is not defined");
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
            }

            // Render errors are only logged, so binding stops here if no view is available.
            if (adView == null) {
                return;
            }

            // The view is as wide as the device's pixel width, not the container.
            int displayWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(displayWidth, height);
            adView.setLayoutParams(adViewLayoutParams);

            // A view can have only one parent, so it is detached from any earlier container before
            // addView.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            if (interscrollerAdView.getChildCount() > 0) {
                interscrollerAdView.removeAllViews();
            }
            interscrollerAdView.addView(adView, 0);

            // This cast requires the second argument to be a RecyclerView.
            RecyclerView rv = (RecyclerView) recyclerView;
            attachScrollListener(interscrollerAdView, rv);

            if (!ad.isSticky()) {
                if (!stickyAttached) {
                    ad.showHeaderAndRemoveFooter();

                    if (((AdUnit) ad).isImpressed()) {
                        // Once impressed, any fling listener is cleared instead of adding an
                        // acceleration listener.
                        rv.setOnFlingListener(null);
                    } else {
                        addAccelerationListener(rv, ad.getMaxAcceleration());
                    }
                }
            } else if (!stickyAttached) {
                // This flag is never reset, so each container adds at most one sticky listener
                // across all rebinds.
                stickyAttached = true;
                ad.getViewablityMeasurer()
                        .addOnViewabilityChangeListener(new StickyViewabilityListener(this, rv));
            }
            // Set only when a view was placed; if the ad was not ready, the next bindTo tries
            // again.
            bound = true;
        }
    }

    /**
     * Only the child views and the bound flag are cleared; the ad, listeners and stickyAttached
     * stay, so a later bindTo reuses them.
     */
    public void unbindFrom(ViewGroup interscrollerAdView) {
        if (interscrollerAdView != null) {
            interscrollerAdView.removeAllViews();
        }

        bound = false;
    }

    public boolean isBoundToParent() {
        return bound;
    }

    /**
     * The new context is used by later render calls in bindTo.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    public void setInterscrollerHeight(int size) {
        this.interscrollerHeight = size;
    }

    public void setPosition(Integer pos) {
        this.adPosition = pos;
    }
}
