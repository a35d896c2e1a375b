/*
 * Keeps an ad and its header layout positioned against the scrolling parent of a web view
 * container. On each view-tree scroll change, it finds the ad container inside the web view
 * container. It sums the container's top offsets up to the web view container's parent and
 * compares that total with the parent's scroll position plus a fixed offset. That difference sets
 * the translations.
 */
package com.calsavex.ads.listeners;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;

public final class InterScrollWebViewListener implements ViewTreeObserver.OnScrollChangedListener {
    public final static String TAG = "InterScrollListener";
    public final static String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";
    private final ViewGroup webViewContainer;
    private final int adOffset;
    private final InterscrollerAdInterface adInterface;

    public InterScrollWebViewListener(ViewGroup webViewContainer, int adOffset, InterscrollerAdInterface adInterface) {
        this.webViewContainer = webViewContainer;
        this.adOffset = adOffset;
        this.adInterface = adInterface;
    }

    /**
     * Only HTML ads get this: the first child is redrawn after the container moves. A failure,
     * such as a child that is not a ViewGroup, is printed and ignored.
     */
    private void invalidateHtmlAdChild(ViewGroup adViewGroup) {
        if (adInterface instanceof HtmlAd) {
            try {
                ViewGroup child = (ViewGroup)adViewGroup.getChildAt(0);
                child.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onScrollChanged() {
        ViewGroup webViewParent;
        ViewGroup dioAdContainer;
        try {
            webViewParent = (ViewGroup) webViewContainer.getParent();
            dioAdContainer = webViewContainer.findViewById(R.string.dioAdContainerLayout);
        } catch (Exception e) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
            return;
        }
        // Nothing moves if the parent or ad container is absent or the ad is not visible.
        if (webViewParent == null || dioAdContainer == null || dioAdContainer.getVisibility() != View.VISIBLE) return;

        int parentScrollViewY = webViewParent.getScrollY();
        int viewDownY = 0;
        View childView = dioAdContainer;

        // Sum the offsets up to the parent; stop early if the hierarchy can't be walked
        while (childView != webViewParent) {
            try {
                viewDownY += childView.getTop();
                childView = (ViewGroup) childView.getParent();
            } catch (Exception e) {
                break;
            }
        }

        if (adInterface.isReveal()) {
            // Example: a scroll of 500, a summed top of 300 and an offset of 20 give 220. This
            // shifts the ad down by as much as it has been scrolled past.
            dioAdContainer.setTranslationY(parentScrollViewY - viewDownY + adOffset);
            ViewGroup headerLayout = adInterface.getHeaderLayout();
            // Using the same numbers, max(300-500-20, 0) keeps the header at 0 once the ad is
            // scrolled past.
            headerLayout.setTranslationY(Math.max(viewDownY - parentScrollViewY - adOffset, 0));
            invalidateHtmlAdChild(dioAdContainer);
        }
        else {
            ViewGroup headerLayout = adInterface.getHeaderLayout();
            // The header stays at 0 until the scroll plus the offset passes the ad's top. After
            // that it moves down by the excess.
            headerLayout.setTranslationY(Math.max(parentScrollViewY - viewDownY + adOffset, 0));
        }
    }
}
