/*
 * Keeps an interscroller ad pinned inside a scrolling parent by listening for view-tree scroll
 * changes rather than RecyclerView scrolls. The parent's scrollY is the reference point. The ad
 * area's top is the container's Y plus the tops of the ad area and its ancestors below the
 * container. The difference between the two drives the translation of the ad area and the header,
 * as in the RecyclerView listener.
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
    public static final String TAG = "InterScrollListener";
    public static final String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";

    private final int adOffset;
    private final ViewGroup adContainer;
    private final InterscrollerAdInterface interscrollerAd;

    public InterScrollWebViewListener(ViewGroup adContainer, int adOffset, InterscrollerAdInterface interscrollerAd) {
        this.adContainer = adContainer;
        this.adOffset = adOffset;
        this.interscrollerAd = interscrollerAd;
    }

    private void invalidateAdView(ViewGroup adView) {
        if (interscrollerAd instanceof HtmlAd) {
            try {
                ViewGroup webViewContainer = (ViewGroup) adView.getChildAt(0);

                webViewContainer.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onScrollChanged() {
        ViewGroup itemViewParent;
        ViewGroup itemArea;
        try {
            itemViewParent = (ViewGroup) adContainer.getParent();
            // findViewById searches adContainer and its descendants; a failed lookup or cast is
            // logged and the callback ends.
            itemArea = adContainer.findViewById(R.string.dioAdContainerLayout);
        } catch (Exception e) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
            return;
        }

        // The parent is required because its scrollY is the reference; a missing or hidden ad area
        // leaves every translation unchanged.
        if (itemViewParent == null || itemArea == null || itemArea.getVisibility() != View.VISIBLE)
            return;

        // obtain the offset
        int scrollY = itemViewParent.getScrollY();
        int adLayoutTop = (int) adContainer.getY();
        try {
            ViewGroup current = itemArea;
            while (current != adContainer) {
                adLayoutTop += current.getTop();
                current = (ViewGroup) current.getParent();
            }
        } catch (Exception e) {
            // keep the offset summed so far
        }

        // scroll the banner
        if (interscrollerAd.isReveal()) {
            // With scrollY 500, adLayoutTop 400 and adOffset 0, the ad area shifts down 100 and
            // the header gets max(-100, 0) = 0.
            itemArea.setTranslationY(scrollY - adLayoutTop + adOffset);
            interscrollerAd.getHeaderLayout().setTranslationY(Math.max(adLayoutTop - scrollY - adOffset, 0));

            invalidateAdView(itemArea);
        } else {
            interscrollerAd.getHeaderLayout().setTranslationY(Math.max(scrollY - adLayoutTop + adOffset, 0));
        }
    }
}
