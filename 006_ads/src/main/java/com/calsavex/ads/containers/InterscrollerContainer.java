/*
 * Places an interscroller ad inside a RecyclerView item, sized to the list's height and the
 * device's pixel width, and adds scroll, fling and sticky behavior to it. bindTo looks the ad up
 * in the placement by request id, renders it once and swaps its view into the item. It then takes
 * one of two paths. A non-sticky ad gets its header shown and, until it is impressed, a
 * fling-capping viewability listener. A sticky ad gets a StickyViewabilityListener that later
 * locks scrolling and runs the dwell timer. The package-private fields ad, contentView,
 * adPosition, pendingSticky, bound, dwellTimer and viewablePercent are read and written by those
 * helper listeners, and the ad's list position is either supplied or found on the first scroll.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;

public class InterscrollerContainer {
    /**
     * Reassigned on each bindTo from the placement; it keeps its earlier value when the lookup
     * throws, so it is null until the first successful lookup.
     */
    InterscrollerAdInterface ad;
    private Context context;
    private String requestId;
    View contentView;
    /**
     * True once the view is in place and the non-sticky path has run. For a sticky ad it stays
     * false until StickyViewabilityListener sets it, so bindTo keeps running its full body until
     * then.
     */
    boolean bound;
    private InterscrollerPlacement placement;
    /**
     * Adapter position of the ad row. It is null until supplied or resolved on the first scroll,
     * and the sticky scroll lock does nothing while it is null.
     */
    Integer adPosition;
    /**
     * Explicit ad height in pixels; zero means the RecyclerView's own height is used.
     */
    private int interscrollerHeight;
    /**
     * Dwell countdown created by StickyViewabilityListener and ended early by DwellClickListener.
     */
    CountDownTimer dwellTimer;
    /**
     * Set once the sticky listener is registered so that a repeated bindTo does not register a
     * second one; the sticky listener clears it when the sticky phase starts.
     */
    boolean pendingSticky;

    /**
     * Passed to each InterScrollListener created after it is set.
     */
    private int offset = 0;
    /**
     * The single scroll listener this container keeps on the list; it is replaced rather than
     * stacked.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public static final int CATCH_SMOOTH_FACTOR = 1000;
    public static final String TAG = "InterscrollerContainer";
    public static final String MESSAGE_BINDING_ERROR = "Set parent RecyclerView before binding Interscroller";
    /**
     * Latest viewable percentage written by FlingViewabilityListener; FlingOverrideListener caps
     * flings only while it is above zero.
     */
    int viewablePercent = 0;

    public InterscrollerContainer(
            @NonNull Context context,
            @NonNull InterscrollerPlacement placement,
            @NonNull String requestId,
            @Nullable Integer adPosition
    ) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
        this.adPosition = adPosition;
        this.bound = false;
    }

    /**
     * Builds an empty host layout for the ad row, full width with wrap-content height.
     */
    public static RelativeLayout getAdView(Context context) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        RelativeLayout adView = new RelativeLayout(context);
        adView.setLayoutParams(layoutParams);
        return adView;
    }

    /**
     * Installs a listener only for an ad not yet impressed. With a known position it goes straight
     * to InterScrollListener. Otherwise a temporary listener finds the position on the first
     * scroll and then swaps itself for an InterScrollListener.
     */
    private void attachScrollListener(final ViewGroup attachedTo, final RecyclerView recyclerView) {
        if (((AdUnit) ad).isImpressed()) {
            return;
        }

        // Removing the earlier listener keeps repeated binds from stacking listeners on the same
        // list.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }

        if (adPosition != null) {
            scrollListener = new InterScrollListener(adPosition, offset, ad);
            recyclerView.addOnScrollListener(scrollListener);
        } else {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    try {
                        // Walk up to the direct child of the RecyclerView to resolve the ad's position
                        ViewGroup container = (ViewGroup) attachedTo;
                        ViewGroup parent = (ViewGroup) container.getParent();
                        while (parent != null) {
                            if (parent instanceof RecyclerView) {
                                // container is now the RecyclerView's direct child, which is the
                                // view getChildLayoutPosition expects.
                                int pos = recyclerView.getChildLayoutPosition(container);
                                // A NO_POSITION result leaves this listener in place, so it tries
                                // again on the next scroll.
                                if(pos != RecyclerView.NO_POSITION){
                                    if (adPosition == null) {
                                        adPosition = pos;
                                        // The listener removes itself before adding the
                                        // replacement, leaving one listener; the null check above
                                        // stops a second callback from swapping again.
                                        recyclerView.removeOnScrollListener(this);
                                        scrollListener = new InterScrollListener(adPosition, offset, ad);
                                        recyclerView.addOnScrollListener(scrollListener);
                                    }
                                }
                                break;
                            }
                            container = parent;
                            parent = (ViewGroup) parent.getParent();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        recyclerView.removeOnScrollListener(this);
                        Log.i(TAG, "Cannot get ad position, dwell and reveal options not available for Interscroller ad.");
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * A maxAcceleration of zero or less turns fling capping off.
     */
    private void attachViewabilityListener(final RecyclerView pRecyclerView, final int maxAcceleration) {
        if (maxAcceleration <= 0) {
            return;
        }
        ViewabilityMeasurer.OnViewabilityChangeListener viewabilityChangeListener = new FlingViewabilityListener(this, pRecyclerView, maxAcceleration);

        ad.getViewablityMeasurer().addOnViewabilityChangeListener(viewabilityChangeListener);
    }

    /**
     * Ends the sticky phase by clearing sticky and unlocking the footer; it runs when the dwell
     * finishes or the ad is clicked.
     */
    final void releaseSticky() {
        ad.setSticky(false);
        ad.lockFooter(false);
    }

    /**
     * Registers the MRC impression with a visible-time threshold of 2000 ms for video and 1000 ms
     * otherwise. It then marks the ad impressed after half the dwell, capped at two seconds.
     */
    final void startDwellTimer(int lenDwell) {
        final int maxDwellTime = 2;
        final int timeMultiplier = 1000;

        AdUnit adUnit = (AdUnit) ad;
        int mrcVisibleTime = 1000;
        if (((AdUnit) ad).getFormat().equals("video")) {
            mrcVisibleTime = 2000;
        }

        adUnit.registerMRCImpression(ad.getViewablityMeasurer(), mrcVisibleTime);
        // Uses integer halving: lenDwell 3 gives 1 s, lenDwell 10 is capped to 2 s, and lenDwell 1
        // gives 0, so the ad is marked impressed at once.
        int impressionTime = Math.min(lenDwell / 2, maxDwellTime);

        if (impressionTime <= 0) {
            ((AdUnit)ad).markImpressed();
            return;
        }
        CountDownTimer impressionTimer = new CountDownTimer(impressionTime * timeMultiplier, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                ((AdUnit)ad).markImpressed();
                // Clears sticky only; the footer stays locked until releaseSticky runs.
                ad.setSticky(false);
                this.cancel();
            }
        };
        impressionTimer.start();
    }

    /**
     * Uses the placement's parent RecyclerView and throws when none has been set.
     */
    public void bindTo(ViewGroup attachedTo) throws DioSdkException {
        if (this.placement.getParentRecyclerView() != null) {
            this.bindTo(attachedTo, this.placement.getParentRecyclerView());
        }
        else {
            throw new DioSdkException(MESSAGE_BINDING_ERROR);
        }
    }

    /**
     * Returns early when already bound, when there is no ad, or when the ad is not ready, leaving
     * bound false so a later call retries. parent is cast to RecyclerView, so any other ViewGroup
     * makes the cast throw.
     */
    public void bindTo(final ViewGroup attachedTo, final ViewGroup parent) {
        if (this.bound) return;

        try {
            this.ad = (InterscrollerAdInterface) this.placement.getAdRequestById(this.requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }

        if (this.ad == null || !ad.isReadyToPlay(parent.getContext())) {
            return;
        }

        final RecyclerView recyclerView = (RecyclerView) parent;

        attachScrollListener(attachedTo, recyclerView);
        // For example, with no explicit height and an 1800 px list, the ad is 1800 px tall.
        int height = this.interscrollerHeight == 0 ? parent.getHeight() : this.interscrollerHeight;

        try {
            // Rendering and the size adjustment happen once per ad; later binds reuse the same
            // view.
            if (!ad.hasBeenRendered()) {
                ad.render(this.context);
                ad.adjustLayoutSize(height);
            }
            this.contentView = ad.getView();
        } catch (AdViewException e) {
            Log.e(this.getClass().getSimpleName(), "Player is not defined");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        if (contentView == null) {
            return;
        }

        int adWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
        int adHeight = height;


        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        this.contentView.setLayoutParams(playerParams);

        // A View can have only one parent, and addView throws IllegalStateException while the view
        // is still attached to an earlier row.
        ViewGroup parentView = (ViewGroup) this.contentView.getParent();

        if (parentView != null) {
            parentView.removeView(this.contentView);
        }

        if (attachedTo.getChildCount() > 0) {
            attachedTo.removeAllViews();
        }
        // Because the host was just cleared, inserting at index 0 leaves the ad view as its only
        // child.
        attachedTo.addView(this.contentView, 0);

        if (!ad.isSticky()) {
            if (!pendingSticky) {
                ad.showHeaderAndRemoveFooter();

                // Once the ad is impressed, clearing the fling listener drops any
                // FlingOverrideListener, so flings run uncapped.
                if (((AdUnit)ad).isImpressed()) {
                    recyclerView.setOnFlingListener(null);
                } else {
                    attachViewabilityListener(recyclerView, ad.getMaxAcceleration());
                }
            }
            this.bound = true;
            return;
        }

        // On the sticky path bound stays false here; StickyViewabilityListener sets it when the ad
        // becomes fully visible.
        if (!pendingSticky) {
            pendingSticky = true;
            ViewabilityMeasurer.OnViewabilityChangeListener viewabilityChangeListener = new StickyViewabilityListener(this, recyclerView, parent);
            ad.getViewablityMeasurer().addOnViewabilityChangeListener(viewabilityChangeListener);
        }
    }

    /**
     * Clears the host's children and the bound flag, so the next bindTo re-attaches the view.
     */
    public void unbindFrom(ViewGroup attachedTo) {
        if (attachedTo != null) {
            attachedTo.removeAllViews();
        }
        this.bound = false;
    }

    public boolean isBoundToParent() {
        return this.bound;
    }


    /**
     * Used by the next render in bindTo.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    public void setInterscrollerHeight(int height) {
        this.interscrollerHeight = height;
    }

    /**
     * Read live by the sticky listener and the touch lock; scroll listeners built earlier keep the
     * position they were given.
     */
    public void setPosition(Integer position){
        this.adPosition = position;
    }

    /**
     * Takes effect only for InterScrollListeners created after this call.
     */
    public void setInterscrollerOffset(int offset) {
        this.offset = offset;
    }
}
