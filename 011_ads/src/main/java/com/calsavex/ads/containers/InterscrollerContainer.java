/*
 * Places an interscroller ad into a host ViewGroup that sits inside a RecyclerView or a WebView.
 * bindTo fetches the ad for the request id from the placement. When the ad is ready, the container
 * finds the scrolling ancestor, hooks scroll listeners and one-shot layout listeners, and injects
 * the ad view sized to that ancestor. The same steps run again each time the host is attached to a
 * window. The ancestor, listeners and ad view are fields shared between these steps, and
 * unbindFrom removes the listeners and clears the host.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.content.res.Configuration;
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
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.device.DeviceDescriptor;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.InterScrollListener;
import com.calsavex.ads.listeners.InterScrollWebViewListener;

public class InterscrollerContainer {
    public static final String TAG = "DIO_SMART_TEST";
    public static final String ERROR_MESSAGE = "Cannot get parent View: ";
    /**
     * Scale used in the finishing-velocity formula in addViewabilityListener; see the worked
     * example there.
     */
    public static final int CATCH_SMOOTH_FACTOR = 1000;

    private final InterscrollerPlacement placement;
    private final String requestId;
    /**
     * Ad fetched in bindTo. The attach listener and the injection steps run only after bindTo
     * found it non-null and ready to play.
     */
    private InterscrollerAdInterface adInterface;
    private RecyclerView recyclerView;
    private WebView webView;
    /**
     * Height override from setInterscrollerHeight. Zero means the height is taken from the
     * scrolling ancestor or the screen.
     */
    private int interscrollerHeight;
    /**
     * Offset handed to each scroll listener when it is created, so a change applies only to
     * listeners built after it.
     */
    private int interscrollerOffset = 0;
    private InterScrollListener scrollListener;
    private InterScrollWebViewListener webScrollListener;
    /**
     * Ad that already has a viewability listener, so the same ad is not hooked twice when the host
     * is reattached.
     */
    private InterscrollerAdInterface viewabilityListenedAd;

    int childPosition = 0;
    /**
     * Current ad view, kept across reattachments and read by the one-shot layout listeners.
     */
    View adView;

    public InterscrollerContainer(@NonNull Context context, @NonNull InterscrollerPlacement placement,
                                  @NonNull String requestId) {
        this.requestId = requestId;
        this.placement = placement;
    }

    /**
     * Repeats the lookup and injection on every attach, because the host may be detached and
     * attached again. The attached view is cast to ViewGroup, so the host must be one.
     */
    View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(@NonNull View view) {
            Log.i(TAG, "=============================================");
            Log.i(TAG, "onViewAttachedToWindow(@NonNull View view)" + view.getClass().getName());
            ViewGroup vg = (ViewGroup) view;
            findRecyclerView(vg);
            if (recyclerView == null) {
                findWebView(vg);
            }
            injectAd2(vg);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull View view) {
        }
    };

    /**
     * Picks a size, renders the ad if needed and swaps its view into attachedTo. Height is the
     * override, else the ancestor's height, else a screen dimension chosen by orientation. Width
     * is the ancestor's width, else the screen. Example: in landscape with no measured ancestor,
     * and a descriptor reporting 1080 px wide and 2340 px high, height becomes 1080 and width
     * 2340.
     */
    private void injectAd2(final ViewGroup attachedTo) {
        DeviceDescriptor deviceDescriptor = Controller.getInstance().deviceDescriptor;
        int height = 0;
        int width = 0;

        Context context = attachedTo.getContext();

        height = interscrollerHeight;

        if (height == 0) {
            if (recyclerView != null && recyclerView.getHeight() != 0) {
                height = recyclerView.getHeight();
            } else if (webView != null && webView.getHeight() != 0) {
                height = webView.getHeight();
            } else {
                if (isLandscape(context)) {
                    height = deviceDescriptor.getPxWidth();
                } else {
                    height = deviceDescriptor.getPxHeight();
                }
            }
        }

        if (recyclerView != null && recyclerView.getWidth() != 0) {
            width = recyclerView.getWidth();
        } else if (webView != null && webView.getWidth() != 0) {
            width = webView.getWidth();
        } else {
            if (isLandscape(context)) {
                width = deviceDescriptor.getPxHeight();
            } else {
                width = deviceDescriptor.getPxWidth();
            }
        }

        Log.i(TAG, "injectAd(final ViewGroup attachedTo)," +
                " width: " + width +
                "  height: " + height +
                " webView: " + (webView != null ? webView.getClass().getName() : null));

        // Rendering happens once per ad, but sizing and the view lookup run on every injection, so
        // a reattached ad picks up new dimensions. On failure this is only logged, and adView
        // keeps its earlier value.
        try {
            if (!adInterface.hasBeenRendered()) {
                adInterface.render(context);
            }
            adInterface.adjustLayoutSize(height, width, isLandscape(context));
            Log.i(TAG, "injectAd:adjustLayoutSize: height: " + height + " isLandscape: " + isLandscape(context));
            adView = adInterface.getView();
        } catch (AdViewException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create Ad View");
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        if (adView == null) return;

        // The view may still sit in a previous host. It is detached first, because a view can have
        // only one parent and adding it again would throw.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }

        // The host is emptied so that the ad view is its only child.
        if (attachedTo.getChildCount() > 0) {
            attachedTo.removeAllViews();
        }

        // The view is sized to the computed values and centred horizontally. The centring rule
        // applies when the host is a RelativeLayout, such as the one getAdView builds.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);
        attachedTo.addView(adView);
        // In a list, once the ad has an impression, any fling override is cleared so the list
        // scrolls normally. Until then, fling catching is armed. adInterface is cast to AdUnit, so
        // the ad must be one.
        if (recyclerView != null) {
            if (((AdUnit) adInterface).isImpressed()) {
                recyclerView.setOnFlingListener(null);
            } else {
                addViewabilityListener(recyclerView, adInterface.getMaxAcceleration());
            }
        }
    }

    /**
     * Walks up from attachedTo to the nearest RecyclerView parent and reads the adapter position
     * of the direct child. That position and the offset go to a new scroll listener. Old scroll
     * listeners are removed first, so repeated lookups do not stack them. A walk that throws, for
     * example on a parent that is not a ViewGroup, adds no listener.
     */
    private void findRecyclerView(ViewGroup attachedTo) {
        int position = 0;
        removeScrollListeners();

        try {
            // the direct child of the RecyclerView that contains attachedTo
            ViewGroup child = attachedTo;
            ViewGroup parent = (ViewGroup) attachedTo.getParent();

            while (true) {

                if (parent instanceof RecyclerView) {
                    recyclerView = (RecyclerView) parent;
                    position = recyclerView.getChildLayoutPosition(child);

                    // A child that is not laid out in the list has no position, so no listener is
                    // attached, although recyclerView is already set.
                    if (position == RecyclerView.NO_POSITION) {
                        Log.i(TAG, "Cannot get parent View: RecyclerView");
                        return;
                    }

                    break;
                } else if (parent == null) {
                    Log.i(TAG, "Cannot get parent View: RecyclerView");
                    return;
                }
                child = parent;
                parent = (ViewGroup) parent.getParent();
            }
        } catch (Exception e) {
            Log.i(TAG, "Cannot get parent View: RecyclerView");
            return;
        }
        scrollListener = new InterScrollListener(position, interscrollerOffset, adInterface);
        recyclerView.addOnScrollListener(scrollListener);
        // One-shot listener: on the first layout with a non-zero height, the ad view and the ad
        // take the list's size, and the listener removes itself.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(
                    View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom
            ) {
                if (v.getHeight() != 0 && adView != null) {
                    ViewGroup.LayoutParams params = adView.getLayoutParams();
                    params.height = v.getHeight();
                    params.width = v.getWidth();
                    adView.setLayoutParams(params);
                    adInterface.adjustLayoutSize(v.getHeight(), v.getWidth(), isLandscape(v.getContext()));
                    recyclerView.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * Same upward walk as for the list. A WebView has no item positions, so the direct child view
     * itself goes to the scroll listener, which is registered on the WebView's ViewTreeObserver.
     */
    private void findWebView(ViewGroup attachedTo) {
        Log.i(TAG, "getWebViewData(final ViewGroup attachedTo)");

        // the direct child of the WebView that contains attachedTo
        ViewGroup child = attachedTo;

        try {
            ViewGroup parent = (ViewGroup) attachedTo.getParent();

            while (true) {

                if (parent instanceof WebView) {
                    webView = (WebView) parent;
                    break;
                } else if (parent == null) {
                    Log.i(TAG, "Cannot get parent View: WebView");
                    return;
                }
                child = parent;
                parent = (ViewGroup) parent.getParent();
            }
        } catch (Exception e) {
            Log.i(TAG, "Cannot get parent View: WebView");
            return;
        }

        Log.i(TAG, "webView: " + webView.getClass().getName());

        webScrollListener = new InterScrollWebViewListener(child, interscrollerOffset, adInterface);
        webView.getViewTreeObserver()
                .addOnScrollChangedListener(webScrollListener);
        // One-shot resize to the WebView's size, removed after the first layout with a non-zero
        // height, as in the list case.
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(
                    View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom
            ) {
                Log.i(TAG, "onLayoutChange(View v: "+v.getClass().getName() + " v.getHeight(): " + v.getHeight() + " v.getWidth(): " + v.getWidth());
                if (v.getHeight() != 0 && adView != null) {
                    ViewGroup.LayoutParams params = adView.getLayoutParams();
                    params.height = v.getHeight();
                    params.width = v.getWidth();
                    adView.setLayoutParams(params);
                    Log.i(TAG, "onLayoutChange:adjustLayoutSize: v.getHeight(): " + v.getHeight() + " v.getWidth(): " + v.getWidth()+ " isLandscape: " + isLandscape(v.getContext()));
                    adInterface.adjustLayoutSize(v.getHeight(), v.getWidth(), isLandscape(v.getContext()));
                    webView.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * Arms fling catching once per ad. When the ad becomes viewable, the next fling on the list
     * goes through a listener that can replace slow flings. Example: a minimum fling velocity of
     * 50 gives a base of 150. With maxAcceleration 8000, integer division gives (8000 - 150) / 100
     * = 78, times 1000 is 78000, so finishingVelocity is 78150.
     */
    private void addViewabilityListener(RecyclerView rv, int maxAcceleration) {
        if (maxAcceleration <= 0) {
            return;
        }
        if (viewabilityListenedAd == adInterface) {
            return;
        }
        viewabilityListenedAd = adInterface;
        adInterface.getViewablityMeasurer().addOnViewabilityChangeListener(new ViewabilityEvent() {
            @Override
            public void onViewableChange(boolean isViewable) {
                if (isViewable) {
                    int baseFinSmoothScroll = rv.getMinFlingVelocity()*3;
                    int finishingVelocity = baseFinSmoothScroll + (maxAcceleration - baseFinSmoothScroll) /100 * CATCH_SMOOTH_FACTOR;
                    rv.setOnFlingListener(new RecyclerView.OnFlingListener() {
                        @Override
                        public boolean onFling(int velocityX, int velocityY) {
                            // When the ad is not in reveal mode, a fling whose magnitude is at
                            // most finishingVelocity is replaced by one at -finishingVelocity.
                            if (!adInterface.isReveal() &&  Math.abs(velocityY) <= finishingVelocity) {
                                velocityY = adInterface.isReveal() ? finishingVelocity : -finishingVelocity;
                            }

                            // Velocities below the list's minimum are not flung. The listener
                            // still removes itself and returns true, so the fling is consumed
                            // either way and the override covers one fling only.
                            boolean isFling = Math.abs(velocityY) >= rv.getMinFlingVelocity();
                            if (isFling) {
                                rv.fling(0, velocityY);
                            }
                            rv.setOnFlingListener(null);
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates an empty RelativeLayout that matches its parent in both dimensions.
     */
    public static RelativeLayout getAdView(Context context) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        return relativeLayout;
    }

    /**
     * Looks up the ad for this container's request. A DioSdkException is only logged and leaves
     * adInterface unchanged. If the host is already attached, the lookup and injection run now,
     * and the attach listener covers later attachments.
     */
    public void bindTo(final ViewGroup attachedTo) {
        Log.i(TAG, "bindTo(final ViewGroup attachedTo)");

        try {
            adInterface = (InterscrollerAdInterface) placement.getAdRequestById(requestId).getAdProvider().getAd();
        } catch (DioSdkException e) {
            Log.i(TAG, e.getMessage() != null ? e.getMessage() : "DioSdkException occurred");
        }

        if (adInterface != null && adInterface.isReadyToPlay(attachedTo.getContext())) {
            if (ViewCompat.isAttachedToWindow(attachedTo)) {
                Log.i(TAG, "ViewCompat.isAttachedToWindow(attachedTo)");
                findRecyclerView(attachedTo);
                if (recyclerView == null) {
                    findWebView(attachedTo);
                }
                injectAd2(attachedTo);
            }
            attachedTo.addOnAttachStateChangeListener(attachStateListener);
        }
    }

    /**
     * Undoes bindTo: removes the attach listener, all children of the host, the scroll listeners
     * and any fling override. A null target still clears the listeners.
     */
    public void unbindFrom(ViewGroup target) {
        if (target != null) {
            target.removeOnAttachStateChangeListener(attachStateListener);
            target.removeAllViews();
        }
        removeScrollListeners();
        if (recyclerView != null) {
            recyclerView.setOnFlingListener(null);
        }
    }

    /**
     * Removes only the current listener objects. The fields keep their references, so a later call
     * tries the same removals again.
     */
    private void removeScrollListeners() {
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (webView != null && webScrollListener != null) {
            webView.getViewTreeObserver().removeOnScrollChangedListener(webScrollListener);
        }
    }

    /**
     * Read on each injection. Zero brings back the automatic height.
     */
    public void setInterscrollerHeight(int height) {
        this.interscrollerHeight = height;
    }

    public void setInterscrollerOffset(int offset) {
        this.interscrollerOffset = offset;
    }

    public boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
