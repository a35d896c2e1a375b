/*
 * Places a prepared interscroller ad inside a host ViewGroup and ties its reveal effect to the
 * scrolling parent. bindTo gets the ad for requestId from the placement and, once the host is
 * attached to a window, walks up the view tree to find a RecyclerView or, failing that, a WebView,
 * and registers a scroll listener on it. It then renders and sizes the ad view with layoutAdView.
 * The recyclerView, adView and viewablePercent fields are shared with ViewabilityFlingListener and
 * FlingGuardListener, which limit fling speed until the ad is impressed. Height and offset should
 * be set before bindTo, because they are read when the listeners are created and the layout is
 * done.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.device.DeviceDescriptor;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;
import com.calsavex.ads.listeners.InterScrollWebViewListener;

public class InterscrollerContainer {

    private WebView webView;
    private RecyclerView recyclerView;
    private InterscrollerAdInterface adInterface;
    private final Context context;
    private final InterscrollerPlacement placement;
    private final String requestId;
    View adView;
    /**
     * Vertical fling velocity that ViewabilityFlingListener starts once the ad first becomes
     * viewable.
     */
    public static final int CATCH_SMOOTH_FACTOR = 1000;
    public static final String TAG = "InterscrollerContainer";
    public static final String ERROR_MESSAGE = "Cannot get ad position or parent RecyclerView, reveal option is not available for Interscroller ad.";
    /**
     * Zero means no height was set, and layoutAdView then picks one from the parent views or the
     * screen.
     */
    private int height;
    /**
     * Layout position of the host's ancestor that is a direct child of the RecyclerView; -1 means
     * it is not laid out.
     */
    private Integer adPosition;
    private InterScrollListener scrollListener;
    /**
     * Copied into each scroll listener when it is built, so a later change does not reach
     * listeners that already exist.
     */
    private int offset = 0;
    /**
     * Written by ViewabilityFlingListener and read by FlingGuardListener to decide whether to cap
     * flings.
     */
    int viewablePercent =0;


    public InterscrollerContainer(@NonNull Context context, @NonNull InterscrollerPlacement placement, @NonNull String requestId) {
        this.context = context;
        this.requestId = requestId;
        this.placement = placement;
    }

    /**
     * The height is chosen in this order: the explicit height, then the RecyclerView height, then
     * the WebView height, then the device height in pixels. For example, with height 0 and a 1800
     * px RecyclerView, the ad is 1800 px tall.
     */
    private void layoutAdView(final ViewGroup container) {

        DeviceDescriptor deviceDescriptor = Controller.getInstance().deviceDescriptor;

        int containerHeight = height;
        if(containerHeight == 0) {
            if(recyclerView != null && recyclerView.getHeight() != 0) {
                containerHeight = recyclerView.getHeight();
            } else if(webView != null && webView.getHeight() != 0) {
                containerHeight = webView.getHeight();
            } else {
                containerHeight = deviceDescriptor.getPxHeight();
            }
        }

        try {
            // The ad is rendered and sized only once, so a later bind reuses the existing view at
            // its first size.
            if(!adInterface.hasBeenRendered()) {
                adInterface.render(context);
                adInterface.adjustLayoutSize(containerHeight);
            }

            adView = adInterface.getView();

        } catch (AdViewException e) {

            Log.e(getClass().getSimpleName(), "Failed to create Ad View");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        // If rendering or getView failed on the first bind, no view exists and nothing is added.
        if (adView == null) {
            return;
        }

        int width = deviceDescriptor.getPxWidth();

        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(width, containerHeight);

        adView.setLayoutParams(newLayoutParams);

        // A View can have only one parent, so it is detached from any earlier host before addView.
        ViewGroup viewParent = (ViewGroup) adView.getParent();
        if(viewParent != null) {
            viewParent.removeView(adView);
        }

        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        container.addView(adView, 0);

        // After an impression, the default fling handling comes back. Before it, flings are
        // limited while the ad is on screen.
        if(recyclerView != null) {
            if(((AdUnit) adInterface).isImpressed()) {
                recyclerView.setOnFlingListener(null);
            } else {
                addViewabilityListener(recyclerView, adInterface.getMaxAcceleration());
            }
        }
    }

    /**
     * Walks up from the host until it reaches a RecyclerView. Child ends as the RecyclerView's
     * direct child, and its layout position is the ad's position.
     */
    private void attachScrollListener(final ViewGroup container) {
        try {
            ViewGroup parent = (ViewGroup) ((View)container).getParent();
            ViewGroup child = container;

            while (!(parent instanceof RecyclerView)) {
                if(parent == null) {
                    Log.i(TAG, ERROR_MESSAGE);
                    return;
                }
                child = parent;
                parent = (ViewGroup) ((View)parent).getParent();
            }

            // Drops the listener from an earlier bind so that scroll events are not handled twice.
            if(recyclerView != null && scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
                scrollListener = null;
            }
            recyclerView = (RecyclerView) parent;
            adPosition = recyclerView.getChildLayoutPosition(child);

            if(adPosition == -1) {
                Log.i(TAG, ERROR_MESSAGE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, ERROR_MESSAGE);
            return;
        }

        scrollListener = new InterScrollListener(adPosition, offset, adInterface);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Does the same parent walk for a WebView. Child ends as the WebView's direct child, which the
     * listener uses to track the ad.
     */
    private void attachWebViewListener(final ViewGroup container) {
        ViewGroup child = container;
        try {
            ViewGroup parent = (ViewGroup) ((View)container).getParent();

            while (!(parent instanceof WebView)) {
                if(parent == null) {
                    Log.i(TAG, ERROR_MESSAGE);
                    return;
                }
                child = parent;
                parent = (ViewGroup) ((View)parent).getParent();
            }

            webView = (WebView) parent;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, ERROR_MESSAGE);
            return;
        }

        webView.getViewTreeObserver().addOnScrollChangedListener(new InterScrollWebViewListener(child, offset, adInterface));

        // The one-shot layout listener sets the ad height from the WebView once it has a height,
        // then removes itself.
        if(webView.getHeight() == 0) {
            //if the webview height was not known yet set layout again when it changes
            webView.addOnLayoutChangeListener(new ViewGroup.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (v.getHeight() == 0 || adView == null) {
                            return;
                        }

                        ViewGroup.LayoutParams params = adView.getLayoutParams();

                        params.height = v.getHeight();
                        adView.setLayoutParams(params);

                        webView.removeOnLayoutChangeListener(this);
                }
            });
        }

    }

    /**
     * A maximum of zero or less turns off fling limiting completely.
     */
    private void addViewabilityListener(RecyclerView recyclerView, int maxAcceleration) {
        if(maxAcceleration <= 0) {
            return;
        }

        ViewabilityMeasurer viewabilityMeasurer = adInterface.getViewablityMeasurer();
        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityFlingListener(this, recyclerView, maxAcceleration));
    }

    /**
     * Builds an empty full-width RelativeLayout that can serve as the host passed to bindTo.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    public void bindTo(final ViewGroup attachedTo) {

        try {
            adInterface = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i("com.calsavex.ads.ads", e.getLocalizedMessage());
        }

        // Returns without changes when there is no ad for the request or the ad cannot play yet.
        if(adInterface == null || !adInterface.isReadyToPlay(context)) {
            return;
        }

        //if not attached yet
        if (!ViewCompat.isAttachedToWindow(attachedTo)) {
            attachedTo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    attachScrollListener(attachedTo);
                    // The WebView path is tried only when no RecyclerView ancestor was found.
                    if(recyclerView == null) {
                        attachWebViewListener(attachedTo);
                    }

                    layoutAdView(attachedTo);
                    //remove this attach detach listener or else if the view get detached again it adds another scrollListener
                    attachedTo.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        } else {
            attachScrollListener(attachedTo);
            if(recyclerView == null) {
                attachWebViewListener(attachedTo);
            }
            layoutAdView(attachedTo);
        }
    }

    /**
     * Clears the host's views and the RecyclerView scroll listener, so the container can be bound
     * again.
     */
    public void unbindFrom(ViewGroup attachedTo) {
        if (attachedTo != null) {
            attachedTo.removeAllViews();
        }
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
    }

    public void setInterscrollerHeight(int height) {
        this.height = height;
    }

    /**
     * sets the offset in pixels that is passed to the scroll listeners
     * @param offset  offset in pixels
     */
    public void setInterscrollerOffset(int offset){
        this.offset = offset;
    }
}
