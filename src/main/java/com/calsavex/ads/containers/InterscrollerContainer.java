/*
 * Places an interscroller ad in a host ViewGroup and sizes it to the scrolling view that encloses
 * the host. bindTo fetches the ad for the request, then runs the setup at once if the host is
 * attached and again on each later attach. The setup walks up the view tree for an enclosing
 * RecyclerView, or else a WebView, and registers scroll and layout listeners on it. layoutAdView
 * then renders the ad and adds its view. The parent search must run before layoutAdView, which
 * sizes the ad from the scroller found. unbindFrom removes the attach and scroll listeners.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.device.DeviceDescriptor;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;
import com.calsavex.ads.listeners.InterScrollWebViewListener;
import com.calsavex.ads.placements.Placement;

public class InterscrollerContainer extends InlineContainer {
    private RecyclerView recyclerView;
    /**
     * Package-private because DwellViewabilityListener, DwellCountdownTimer and
     * DwellScrollDismissListener reach the ad through this field.
     */
    InterscrollerAdInterface interscrollerAd;
    private WebView webView;
    public static final String ERROR_MESSAGE = "Cannot get parent View: ";
    /**
     * Read only when the scroll listeners are built, so a new offset takes effect on the next
     * parent search.
     */
    private int interscrollerOffset = 0;
    /**
     * Zero means the height comes from the enclosing scroller or the screen.
     */
    private int interscrollerHeight;
    private InterScrollListener interScrollListener;
    private View.OnLayoutChangeListener recyclerLayoutListener;
    /**
     * Never reset, so a container registers its dwell viewability listener at most once.
     */
    private boolean dwellListenerAttached;
    private InterScrollWebViewListener webViewScrollListener;

    public InterscrollerContainer(@NonNull Placement placement, @NonNull String requestId) {
        super(placement, requestId);
    }

    /**
     * Repeats the setup that bindTo performs each time the host is attached to a window, such as
     * when a list row is reattached.
     */
    View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View parent) {
            ViewGroup viewGroup = (ViewGroup) parent;

            findRecyclerViewParent(viewGroup);
            // recyclerView keeps any value from an earlier search, so once a RecyclerView is found
            // the WebView search is skipped.
            if (recyclerView == null) {
                findWebViewParent(viewGroup);
            }
            layoutAdView(viewGroup);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    /**
     * Height comes from an explicit interscrollerHeight, then the RecyclerView, then the WebView,
     * then the screen. Width follows the same order without the explicit value. With height 0 and
     * a 1080 x 1920 RecyclerView this gives h 1920 and w 1080. In landscape the screen fallback
     * uses the descriptor's pixel width as the height and its pixel height as the width.
     */
    private void layoutAdView(ViewGroup viewGroup) {
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }
        DeviceDescriptor deviceDescriptor = Controller.getInstance().deviceDescriptor;
        int h = 0;
        int w = 0;
        Context context = viewGroup.getContext();
        if (interscrollerHeight != 0) {
            h = interscrollerHeight;
        } else if (recyclerView != null && recyclerView.getHeight() != 0) {
            h = recyclerView.getHeight();
        } else if (webView != null && webView.getHeight() != 0) {
            h = webView.getHeight();
        } else {
            if (isLandscape(context)) {
                h = deviceDescriptor.getPxWidth();
            } else {
                h = deviceDescriptor.getPxHeight();
            }
        }

        if (recyclerView != null && recyclerView.getWidth() != 0) {
            w = recyclerView.getWidth();
        } else if (webView != null && webView.getWidth() != 0) {
            w = webView.getWidth();
        } else {
            if (isLandscape(context)) {
                w = deviceDescriptor.getPxHeight();
            } else {
                w = deviceDescriptor.getPxWidth();
            }
        }
        try {
            // The ad renders only once, but its size is adjusted on every layout.
            if (!interscrollerAd.hasBeenRendered()) {
                interscrollerAd.render(context);
            }
            interscrollerAd.adjustLayoutSize(h, w, isLandscape(context));
            adView = interscrollerAd.getView();

        } catch (AdViewException e) {
            Log.e("DIO_SDK", "Failed to create Ad View");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }
        // When no view was obtained, nothing is added to the host.
        if (adView == null) {
            return;
        }

        ViewGroup adViewContainer = (ViewGroup) adView.getParent();

        // A view can have only one parent, and addView throws IllegalStateException if the view
        // still has one.
        if (adViewContainer != null) {
            adViewContainer.removeView(adView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);

        if (webView == null) {
            viewGroup.addView(adView);
        } else {
            // In a WebView host the ad fades in over 300 ms after a 100 ms delay.
            adView.setVisibility(View.INVISIBLE);
            adView.setAlpha(0.0f);
            viewGroup.addView(adView);
            adView.setVisibility(View.VISIBLE);
            adView.animate().alpha(1.0f)
                    .setDuration(300)
                    .withStartAction(()->{
                        adView.setVisibility(View.VISIBLE);
                        if (webView != null) {
                            // A one-pixel scroll changes the WebView's scroll position, which
                            // fires the scroll-changed listener registered in findWebViewParent.
                            webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
                        }
                    })
                    .setInterpolator(new DecelerateInterpolator())
                    .setStartDelay(100)
                    .start();

        }
    }

    /**
     * The walk climbs until the parent is a RecyclerView, leaving viewGroup as the RecyclerView's
     * direct child, whose layout position is used below. Reaching the window root yields a parent
     * that is not a ViewGroup, so the cast throws and the catch logs and returns.
     */
    private void findRecyclerViewParent(ViewGroup viewGroup) {
        int placement;
        try {
            ViewGroup parent = (ViewGroup)viewGroup.getParent();
            while (!(parent instanceof RecyclerView)) {
                viewGroup = parent;
                if (parent == null) {
                    Log.i("DIO_SDK", ERROR_MESSAGE + "RecyclerView");
                    return;
                }
                parent = (ViewGroup)parent.getParent();
            }
            recyclerView = (RecyclerView) parent;
            // A result of -1 means the row has no layout position, so no listeners are added,
            // although the recyclerView field stays set.
            placement = recyclerView.getChildLayoutPosition(viewGroup);

            if (placement == -1) {
                Log.i("DIO_SDK", ERROR_MESSAGE + "RecyclerView");
                return;
            }
        } catch (Exception ex) {
            Log.i("DIO_SDK", ERROR_MESSAGE + "RecyclerView");
            return;
        }

        // Removing the previous listener keeps scroll listeners from piling up over repeated
        // attaches.
        if (interScrollListener != null) {
            recyclerView.removeOnScrollListener(interScrollListener);
        }
        interScrollListener = new InterScrollListener(
                placement, interscrollerOffset, interscrollerAd
        );
        recyclerView.addOnScrollListener(interScrollListener);
        // One-shot listener that applies the first non-zero RecyclerView size to the ad (the height
        // only when none was set) and then removes itself. It also removes itself once the ad is
        // disposed or has no view.
        if (recyclerLayoutListener != null) {
            // Removing the previous layout listener keeps only one of them registered.
            recyclerView.removeOnLayoutChangeListener(recyclerLayoutListener);
        }
        recyclerLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (interscrollerAd.isDisposed() || adView == null) {
                    recyclerView.removeOnLayoutChangeListener(this);
                    return;
                }
                if (v.getHeight() == 0) {
                    return;
                }
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                params.height = interscrollerHeight != 0 ? interscrollerHeight : v.getHeight();
                params.width = v.getWidth();
                adView.setLayoutParams(params);
                interscrollerAd.adjustLayoutSize(params.height, v.getWidth(), isLandscape(v.getContext()));
                recyclerView.removeOnLayoutChangeListener(this);
            }
        };
        recyclerView.addOnLayoutChangeListener(recyclerLayoutListener);
        // The dwell listener gets the same layout position as the scroll listener and uses it to
        // snap the list to the ad.
        attachDwellListener(recyclerView, placement);
    }

    /**
     * Climbs the tree like findRecyclerViewParent and leaves viewGroup as the WebView's direct
     * child, which is passed to InterScrollWebViewListener.
     */
    private void findWebViewParent(ViewGroup viewGroup) {
        try {
            ViewGroup parent = (ViewGroup)viewGroup.getParent();
            while (!(parent instanceof WebView)) {
                viewGroup = parent;
                if (parent == null) {
                    Log.i("DIO_SDK", ERROR_MESSAGE + "WebView");
                    return;
                }
                parent = (ViewGroup)parent.getParent();
            }
            webView =  (WebView)parent;
        } catch (Exception e) {
            Log.i("DIO_SDK", ERROR_MESSAGE + "WebView");
            return;
        }
        if (webViewScrollListener != null) {
            webView.getViewTreeObserver().removeOnScrollChangedListener(webViewScrollListener);
        }
        webViewScrollListener =
                new InterScrollWebViewListener(viewGroup, interscrollerOffset, interscrollerAd);
        webView.getViewTreeObserver().addOnScrollChangedListener(webViewScrollListener);
        // This layout listener is not stored, so each call adds a new one. Each removes itself
        // after the first layout with a non-zero height, or once the ad is disposed or has no
        // view.
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (interscrollerAd.isDisposed() || adView == null) {
                    webView.removeOnLayoutChangeListener(this);
                    return;
                }
                if (v.getHeight() == 0) {
                    return;
                }
                webView.removeOnLayoutChangeListener(this);
                // The resize runs in a posted runnable, so it happens after this layout callback
                // has returned.
                webView.post(()->{
                    ViewGroup.LayoutParams params = adView.getLayoutParams();
                    params.height = interscrollerHeight != 0 ? interscrollerHeight : webView.getHeight();
                    params.width = webView.getWidth();
                    adView.setLayoutParams(params);
                    interscrollerAd.adjustLayoutSize(params.height, webView.getWidth(),
                            isLandscape(webView.getContext()));
                });
            }
        });
    }

    private void attachDwellListener(RecyclerView recyclerView, int adPosition) {
        // Applies only to dwell ads, and only once per container.
        if (!interscrollerAd.isDwell() || dwellListenerAttached) return;
        dwellListenerAttached = true;

        interscrollerAd.getViewablityMeasurer().addOnViewabilityChangeListener(
                    new DwellViewabilityListener(this, recyclerView, adPosition)
        );
    }

    @Override
    public void bindTo(ViewGroup viewGroup) {
        super.bindTo(viewGroup);

        // Clearing the host first keeps a reused host from showing a leftover view if the lookup
        // fails.
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }
        try {
            // The request's ad must implement InterscrollerAdInterface, because this cast would
            // otherwise throw ClassCastException.
            interscrollerAd = (InterscrollerAdInterface)placement.getAdRequestById(requestId).getAd();
        } catch (DioSdkException ex) {
            Log.i("DIO_SDK", ex.getMessage() != null ? ex.getMessage() : "DioSdkException occurred");
        }
        if (interscrollerAd == null) {
            return;
        }

        // When the host is already attached no attach callback will come, so the setup runs here
        // directly.
        if (ViewCompat.isAttachedToWindow(viewGroup)) {
            findRecyclerViewParent(viewGroup);
            if (recyclerView == null) {
                findWebViewParent(viewGroup);
            }
            layoutAdView(viewGroup);
        }
        // Removing before adding keeps exactly one attach listener across repeated binds.
        viewGroup.removeOnAttachStateChangeListener(attachStateListener);
        viewGroup.addOnAttachStateChangeListener(attachStateListener);
    }

    /**
     * Removes child views, the attach listener and the scroll listeners; bindTo adds them again.
     */
    @Override
    public void unbindFrom(ViewGroup viewGroup) {
        if (viewGroup != null) {
            viewGroup.removeOnAttachStateChangeListener(attachStateListener);
            viewGroup.removeAllViews();
        }
        if (recyclerView != null && interScrollListener != null) {
            recyclerView.removeOnScrollListener(interScrollListener);
        }
        if (webView != null && webViewScrollListener != null) {
            webView.getViewTreeObserver().removeOnScrollChangedListener(webViewScrollListener);
        }
    }

    public void setInterscrollerHeight(int height) {
        interscrollerHeight = height;
    }

    public void setInterscrollerOffset(int offset) {
        interscrollerOffset = offset;
    }

    /**
     * Only ORIENTATION_LANDSCAPE counts; portrait and undefined orientations return false.
     */
    public boolean isLandscape(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return true;
        return false;
    }
}
