/*
 * Binds an interscroller ad to a placeholder ViewGroup and keeps it sized to the scrolling host
 * around it. bindTo fetches the ad for the request id and waits until the placeholder is attached
 * to a window. It then walks up the view tree to find an enclosing RecyclerView or, failing that,
 * a WebView, and registers a scroll listener plus a one-shot layout listener on that host.
 * layoutAd renders the ad if needed, sizes it and makes it the placeholder's only child. In a
 * RecyclerView, a fling listener may be installed once the ad is viewable; it catches fast flings
 * and smooth-scrolls to the item after the ad.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.device.DeviceDescriptor;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;
import com.calsavex.ads.listeners.InterScrollWebViewListener;

/**
 * Contains methods for managing Interscroller ad views
 */
public class InterscrollerContainer {
    /**
     * Used on both sides of the smooth-scroll speed formula, so the scroll time per pixel works
     * out to roughly host height divided by fling velocity.
     */
    public static final int CATCH_SMOOTH_FACTOR = 1000;
    /**
     * Copied into the scroll listeners when they are created, so a change only affects listeners
     * registered by a later bind.
     */
    private int interscrollerOffset = 0;
    private InterscrollerAdInterface adInterface;
    View adView;
    /**
     * Zero means not set, and layoutAd then derives the height from the host view or the screen.
     */
    private int interscrollerHeight;
    private RecyclerView recyclerView;
    private final Context context;
    private final InterscrollerPlacement placement;
    private final String requestId;
    private WebView webView;
    private InterScrollListener scrollListener;
    private View.OnLayoutChangeListener layoutChangeListener;
    private InterScrollWebViewListener webViewScrollListener;
    int scrollCounter = 0;

    public static final String ERROR_MESSAGE = "Cannot get parent View, reveal option is not available for Interscroller ad.";
    public static final String TAG = "InterscrollerContainer";
    /**
     * One-shot: it removes itself on the first attach, so a later re-attach does nothing unless
     * bindTo registers it again, then runs the same steps as an immediate bind.
     */
    View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(@NonNull View v) {
            v.removeOnAttachStateChangeListener(this);
            ViewGroup attachedTo = (ViewGroup) v;
            attachToRecyclerView(attachedTo);
            // A WebView host is only searched for when no RecyclerView was found above the
            // placeholder.
            if(recyclerView == null) {
                attachToWebView(attachedTo);
            }
            layoutAd(attachedTo);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull View v) {
        }
    };

    public InterscrollerContainer(@NonNull Context context, @NonNull InterscrollerPlacement placement, @NonNull String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
    }

    private void layoutAd(ViewGroup attachedTo) {
        final DeviceDescriptor deviceDescriptor = Controller.getInstance().deviceDescriptor;
        // Height priority is the manual height, then a laid-out RecyclerView, then a laid-out
        // WebView, then the device pixel height; e.g. with no manual height and a RecyclerView
        // still at height 0 and no WebView, the screen height is used.
        int viewHeight = interscrollerHeight == 0 ?
                //Try to get the height from an attached view if not set manually
                this.recyclerView != null && this.recyclerView.getHeight() != 0 ? this.recyclerView.getHeight() :
                        this.webView != null && this.webView.getHeight() != 0 ? this.webView.getHeight() :
                                deviceDescriptor.getPxHeight()
                : interscrollerHeight;

        // Width follows the same fallback chain as height but ignores the manual height.
        int viewWidth = this.recyclerView != null && this.recyclerView.getWidth() != 0 ? this.recyclerView.getWidth() :
                this.webView != null && this.webView.getWidth() != 0 ? this.webView.getWidth() :
                        deviceDescriptor.getPxWidth();

        try {
            // Rendering happens only once per ad; adjustLayoutSize receives the height chosen
            // above and the current orientation.
            if (!adInterface.hasBeenRendered()) {
                adInterface.render(context);
                adInterface.adjustLayoutSize(viewHeight, isLandscape());
            }
            this.adView = adInterface.getView();
        } catch (AdViewException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create Ad View");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        // Without an ad view there is nothing to place, and no fling handling is set up.
        if (this.adView == null) return;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.adView.setLayoutParams(params);

        // A view may have only one parent, so it is detached from any previous placeholder before
        // addView, which would otherwise throw.
        ViewGroup parent = (ViewGroup) this.adView.getParent();
        if (parent != null) {
            parent.removeView(this.adView);
        }

        // The placeholder holds only the ad view, at index 0.
        if (attachedTo.getChildCount() > 0) {
            attachedTo.removeAllViews();
        }
        attachedTo.addView(this.adView, 0);

        if(this.recyclerView != null) {
            // Once the ad has been impressed, fling catching is cleared so normal flings resume;
            // otherwise it is armed through viewability.
            if (((AdUnit) adInterface).isImpressed()) {
                this.recyclerView.setOnFlingListener(null);
            } else {
                observeViewability(recyclerView, this.adInterface.getMaxAcceleration());
            }
        }
    }

    /**
     * While walking up, child always holds the direct child of parent, so when parent is the
     * RecyclerView, child is the item view and its layout position is the ad's position.
     */
    private void attachToRecyclerView(ViewGroup child) {
        ViewGroup parent;
        int adPosition;

        try {
            parent = (ViewGroup) child.getParent();
            while (true) {
                if (parent instanceof RecyclerView) {
                    recyclerView = (RecyclerView) parent;
                    adPosition = recyclerView.getChildLayoutPosition(child);
                    // The field is already assigned here, so bindTo will skip the WebView search
                    // even though no listeners are added.
                    if (adPosition == RecyclerView.NO_POSITION) {
                        Log.i(TAG, ERROR_MESSAGE);
                        return;
                    }
                    break;
                }
                if (parent == null) {
                    Log.i(TAG, ERROR_MESSAGE);
                    return;
                }
                // keep track of the direct child of the next parent
                child = parent;
                parent = (ViewGroup) parent.getParent();
            }
        } catch (Exception e) {
            // Any parent that is not a ViewGroup makes the cast throw and ends up here, the same
            // as finding no RecyclerView.
            Log.i(TAG, ERROR_MESSAGE);
            return;
        }

        // Listeners from an earlier bind are removed first so rebinding does not stack duplicates
        // on the same RecyclerView.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (layoutChangeListener != null) {
            recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        recyclerView.addOnScrollListener(scrollListener = new InterScrollListener(adPosition, interscrollerOffset, adInterface));
        // Fires on each layout until the RecyclerView has a nonzero height, then resizes the ad to
        // match the host, tells the ad the new height and removes itself.
        recyclerView.addOnLayoutChangeListener(layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getHeight() != 0 && adView != null) {
                    ViewGroup.LayoutParams params = adView.getLayoutParams();
                    params.height = v.getHeight();
                    params.width = v.getWidth();
                    adView.setLayoutParams(params);
                    adInterface.adjustLayoutSize(v.getHeight(), isLandscape());
                    recyclerView.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * Same upward walk as attachToRecyclerView, but the scroll listener receives the WebView's
     * direct child instead of an adapter position.
     */
    private void attachToWebView(ViewGroup child) {
        ViewGroup parent;
        WebView webView;
        try {
            parent = (ViewGroup) child.getParent();
            while (true) {
                if (parent instanceof WebView) {
                    webView = (WebView) parent;
                    this.webView = webView;
                    break;
                }
                if (parent == null) {
                    Log.i(TAG, ERROR_MESSAGE);
                    return;
                }
                // keep track of the direct child of the next parent
                child = parent;
                parent = (ViewGroup) parent.getParent();
            }
        } catch (Exception e) {
            Log.i(TAG, ERROR_MESSAGE);
            return;
        }

        if (webViewScrollListener != null) {
            webView.getViewTreeObserver().removeOnScrollChangedListener(webViewScrollListener);
        }
        webView.getViewTreeObserver().addOnScrollChangedListener(
                webViewScrollListener = new InterScrollWebViewListener(child, interscrollerOffset, adInterface));

        // One-shot resize like the RecyclerView case; this listener is not kept in a field, so it
        // is not removed before a rebind.
        this.webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getHeight() != 0 && adView != null) {
                    ViewGroup.LayoutParams params = adView.getLayoutParams();
                    params.height = v.getHeight();
                    params.width = v.getWidth();
                    adView.setLayoutParams(params);
                    adInterface.adjustLayoutSize(v.getHeight(), isLandscape());

                    InterscrollerContainer.this.webView.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    private void observeViewability(RecyclerView recyclerView, int maxAcceleration) {
        // A maximum acceleration of zero or less turns fling catching off entirely.
        if(maxAcceleration <= 0) {
            return;
        }

        adInterface.getViewablityMeasurer().addOnViewabilityChangeListener((viewable, notViewable) -> {
                // Installs the fling listener only when the ad has some viewable measurement and
                // the RecyclerView has no fling listener yet, so an existing one is left in place.
                if (viewable > 0 && recyclerView.getOnFlingListener() == null) {
                        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
                            @Override
                            public boolean onFling(int velocityX, int velocityY) {
                                // Direction is ignored; flings up and down are compared by
                                // magnitude.
                                velocityY = Math.abs(velocityY);
                                if(velocityY > maxAcceleration) {
                                    // Integer arithmetic before the float conversion; e.g.
                                    // velocity 8000 and height 2000 give 4000, so
                                    // calculateSpeedPerPixel returns 0.25 ms per pixel, meaning
                                    // faster flings scroll faster.
                                    float smoothScrollSpeed = CATCH_SMOOTH_FACTOR * velocityY / recyclerView.getHeight();
                                    LinearSmoothScroller smoothScroller =
                                            new LinearSmoothScroller(recyclerView.getContext()) {
                                                @Override
                                                protected float calculateSpeedPerPixel
                                                        (DisplayMetrics displayMetrics) {
                                                    return CATCH_SMOOTH_FACTOR / smoothScrollSpeed;
                                                }
                                            };
                                    // The ad's item is looked up at fling time because its
                                    // position may have changed; if the ad is not inside a visible
                                    // item, the fling proceeds normally.
                                    View itemView = recyclerView.findContainingItemView(adInterface.getView());
                                    if (itemView == null) {
                                        return false;
                                    }
                                    int adPosition = recyclerView.getChildAdapterPosition(itemView);
                                    // Scrolling targets the item just after the ad, so a hard
                                    // fling stops there instead of flying past.
                                    smoothScroller.setTargetPosition(adPosition + 1);
                                    recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                                    // Returning true consumes the fling so the RecyclerView does
                                    // not also run its own fling.
                                    return true;
                                }

                                return false;
                            }
                        });
                }
        });
    }

    /**
     * Returns a container View for adding it to your layout as a placeholder for interscroller ad
     */
    public static RelativeLayout getAdView(Context context) {
        // Fills its parent so the ad can later be sized to the host view.
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * bind the interscroller container to the adView
     * @param attachedTo the View to bind the interscroller container to
     */
    public void bindTo(ViewGroup attachedTo) {
        try {
            // If the lookup throws, adInterface keeps whatever value it already held.
            adInterface = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getMessage() != null ? e.getMessage() : "DioSdkException occurred");
        }

        // An ad that is missing or not ready leaves the placeholder untouched and registers
        // nothing.
        if (adInterface == null || !adInterface.isReadyToPlay(context)) {
            return;
        }

        if (ViewCompat.isAttachedToWindow(attachedTo)) {
            attachToRecyclerView(attachedTo);
            if(recyclerView == null) {
                attachToWebView(attachedTo);
            }
            layoutAd(attachedTo);
        } else {
            // Removing before adding keeps repeated bindTo calls from registering the attach
            // listener more than once.
            attachedTo.removeOnAttachStateChangeListener(attachStateListener);
            attachedTo.addOnAttachStateChangeListener(attachStateListener);
        }
    }

    /**
     * Releases the adView
     * @param attachedTo the View to be released
     */
    public void unbindFrom(ViewGroup attachedTo){
        // Only the placeholder's children are cleared; scroll listeners already added to the host
        // stay registered.
        if(attachedTo != null){
            attachedTo.removeAllViews();
        }
    }

    /**
     * Set the interscroller height manually
     */
    public void setInterscrollerHeight(int interscrollerHeight){
        // Read by layoutAd on the next layout; setting zero restores automatic height.
        this.interscrollerHeight = interscrollerHeight;
    }

    /**
     * Number of pixels to offset interscroller position
     */
    public void setInterscrollerOffset(int offset){
        // Must be set before bindTo to reach the scroll listeners.
        interscrollerOffset = offset;
    }

    /**
     * Returns true if the device is in landscape orientation
     */
    public boolean isLandscape() {
        // Passed to adjustLayoutSize whenever the ad is resized.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
