/*
 * Places an interscroller ad's view into a host ViewGroup that sits inside a RecyclerView, then
 * wires scroll, sticky and viewability behaviour to it. bindTo gets the ad for the request id from
 * the placement and renders it once at the configured or parent height. It moves the ad's view
 * into the host, then adds a scroll listener and either a sticky listener or a viewability
 * listener. When the adapter position is unknown, a temporary scroll listener finds it on a later
 * scroll and replaces itself with an InterScrollListener. unbindFrom clears the host and detaches
 * the listener, so bindTo can run again.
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
     * Thrown by the one-argument bindTo when the placement has no parent RecyclerView.
     */
    public static final String MESSAGE_BINDING_ERROR = "Set parent RecyclerView before binding Interscroller";

    private Context context;
    /**
     * Reassigned on each bindTo that gets past the bound check; if the lookup throws, the previous
     * value is kept.
     */
    InterscrollerAdInterface ad;
    View view;
    /**
     * Null means the adapter position is unknown; it is then found while scrolling or given
     * through setPosition.
     */
    Integer adPosition;
    private String requestId;
    boolean bound;
    /**
     * Set once a sticky ad is bound and never cleared here, so later non-sticky binds skip
     * showHeaderAndRemoveFooter.
     */
    boolean headerLocked;
    CountDownTimer dwellTimer;
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView scrollParent;

    public static final int CATCH_SMOOTH_FACTOR = 1000;

    int scrollCount = 0;
    private InterscrollerPlacement placement;
    private int interscrollerHeight;

    public InterscrollerContainer(@NonNull Context context, @NonNull InterscrollerPlacement parentPlacement, @NonNull String requestId, @Nullable Integer adPosition) {
        this.context = context;
        this.requestId = requestId;
        this.placement = parentPlacement;
        this.adPosition = adPosition;
        bound = false;
    }

    public static RelativeLayout getAdView(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout adView = new RelativeLayout(context);
        adView.setLayoutParams(params);
        return adView;
    }

    /**
     * Clears both references even when only one was set; attachScrollListener calls this first so
     * that rebinding never stacks listeners on the RecyclerView.
     */
    private void removeScrollListener() {
        if (scrollParent != null && scrollListener != null) {
            scrollParent.removeOnScrollListener(scrollListener);
        }
        scrollListener = null;
        scrollParent = null;
    }

    /**
     * Once the ad is impressed, no scroll listener is added at all.
     */
    private void attachScrollListener(final ViewGroup attachedTo, RecyclerView parentView) {
        removeScrollListener();
        if (((AdUnit) ad).isImpressed()) {
            return;
        }
        if (adPosition == null) {
            scrollParent = parentView;
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    try {
                        ViewGroup child = attachedTo;
                        ViewGroup parent = (ViewGroup) attachedTo.getParent();
                        if (parent == null) {
                            return;
                        }
                        Log.e(TAG, "CHILD =  " + child.getClass().getName());
                        Log.e(TAG, "PARENT =  " + parent.getClass().getName());
                        // Walk up until the direct child of the RecyclerView is found
                        while (!(parent instanceof RecyclerView)) {
                            if (parent == null) {
                                return;
                            }
                            child = parent;
                            parent = (ViewGroup) parent.getParent();
                            if (parent == null) {
                                return;
                            }
                            Log.e(TAG, "CHILD =  " + child.getClass().getName());
                            Log.e(TAG, "PARENT =  " + parent.getClass().getName());
                        }
                        // A result of -1 means the child has no layout position yet, so the
                        // listener stays and tries again on the next scroll.
                        int pos = recyclerView.getChildLayoutPosition(child);
                        Log.e(TAG, "================POS =  " + pos);
                        if (pos != -1 && adPosition == null) {
                            adPosition = pos;
                            Log.e(TAG, "================adPosition =  " + adPosition);
                            // The scrollListener field is pointed at the replacement so that
                            // removeScrollListener later detaches the listener that is actually
                            // installed.
                            recyclerView.removeOnScrollListener(this);
                            scrollListener = new InterScrollListener(adPosition, ad);
                            recyclerView.addOnScrollListener(scrollListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After any failure, such as an ancestor that is not a ViewGroup, the
                        // listener is dropped for good and adPosition stays null.
                        recyclerView.removeOnScrollListener(this);
                        Log.i(TAG, "Cannot get ad position, dwell and reveal options not available for " +
                                "Interscroller ad.");
                    }
                }
            };
            parentView.addOnScrollListener(scrollListener);
        } else {
            scrollParent = parentView;
            scrollListener = new InterScrollListener(adPosition, ad);
            parentView.addOnScrollListener(scrollListener);
        }
    }

    private void addViewabilityListener(RecyclerView recyclerView, int maxAcceleration){
        // A non-positive limit turns off viewability handling for this ad.
        if (maxAcceleration <= 0)
            return;

        ViewabilityHandler listener = new ViewabilityHandler(this, recyclerView, maxAcceleration);
        ad.getViewablityMeasurer().addOnViewabilityChangeListener(listener);
    }

    final void resetStickyAndFooter() {
        ad.setSticky(false);
        ad.lockFooter(false);
    }

    final void markImpressedAfterDelay(int delay) {
        // Integer seconds, capped at 2: delay 10 gives 2, delay 3 gives 1, and delay 1 gives 0,
        // which marks the ad impressed at once.
        int dwell = Math.min(delay / 2, 2);
        if (dwell <= 0) {
            ((AdUnit) ad).markImpressed();
        } else {
            // The timer only acts in onFinish, where it marks the impression and drops stickiness
            // together.
            new CountDownTimer(dwell * 1000, 1000) {
                @Override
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
     * Requires placement.getParentRecyclerView() to be set before binding.
     */
    public void bindTo(ViewGroup parent) throws DioSdkException {
        if (placement.getParentRecyclerView() != null)
            bindTo(parent, placement.getParentRecyclerView());
        else throw new DioSdkException(MESSAGE_BINDING_ERROR);
    }

    public void bindTo(final ViewGroup attachedTo, ViewGroup parent) {
        // A bound container ignores repeated calls; each early return below leaves bound false, so
        // a later call can retry.
        if (bound) return;
        try {
            ad = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }
        if (ad == null || !ad.isReadyToPlay(parent.getContext())) return;
        // Example: with no explicit height set (0) and a parent 1800 px tall, the ad is sized to
        // 1800 px.
        int height =  interscrollerHeight != 0 ? interscrollerHeight : parent.getHeight();

        try{
            // Rendering and the size adjustment happen only on the first bind, so a height change
            // after that is not applied to the ad here.
            if (!ad.hasBeenRendered()) {
                ad.render(context);
                ad.adjustLayoutSize(height);
            }
            view = ad.getView();
        }catch (AdViewException e){
            Log.e(InterscrollerContainer.class.getSimpleName(), "Player is not defined");
        }catch (DioSdkInternalException e){
            e.printStackTrace();
        }

        if (view == null) return;

        // The width comes from the device's pixel width, not from the parent's width.
        int width = Controller.getInstance().deviceDescriptor.getPxWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        view.setLayoutParams(params);

        // A View can have only one parent, so it is detached from any earlier host before addView;
        // otherwise addView would throw.
        ViewGroup currentParent = (ViewGroup) view.getParent();
        if (currentParent != null) {
            currentParent.removeView(view);
        }
        if(attachedTo.getChildCount() > 0){
            attachedTo.removeAllViews();
        }
        attachedTo.addView(view,0);

        // The parent must be a RecyclerView, or this cast throws a ClassCastException.
        RecyclerView parentView = (RecyclerView) parent;
        attachScrollListener(attachedTo, parentView);

        // A sticky ad locks the header and leaves its later handling to StickyViewabilityListener.
        if (ad.isSticky()) {
            headerLocked = true;
            ad.getViewablityMeasurer().addOnViewabilityChangeListener(new StickyViewabilityListener(this, parentView));
        } else {
            if (!headerLocked) {
                ad.showHeaderAndRemoveFooter();
                if (((AdUnit) ad).isImpressed()) {
                    // An impressed ad no longer needs fling control, so any fling listener on the
                    // RecyclerView is removed.
                    parentView.setOnFlingListener(null);
                } else {
                    addViewabilityListener(parentView, ad.getMaxAcceleration());
                }
            }
        }
        bound = true;
    }

    public void unbindFrom(ViewGroup parent) {
        if(parent!=null) {
            // Removes every child of the given parent, not only the ad view.
            parent.removeAllViews();
        }
        removeScrollListener();
        bound = false;
    }

    public boolean isBoundToParent() {
        return bound;
    }

    /**
     * Takes effect at the next render, which happens only if the ad has not been rendered yet.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    public void setInterscrollerHeight(int interscrollerHeight) {
        this.interscrollerHeight = interscrollerHeight;
    }

    /**
     * Used by the next attachScrollListener call; a listener that is already installed keeps the
     * position it was built with.
     */
    public void setPosition(Integer position) {
        this.adPosition = position;
    }

}
