/*
 * Applies the interscroller effect when the ad sits in a scrolling parent rather than a list,
 * reacting to view-tree scroll changes. It derives the ad container's y inside the parent from the
 * container view's y plus the tops along the chain, then compares that with the parent's scrollY.
 * A visible reveal ad is pinned to the top of the visible area with its header pushed below it;
 * otherwise both are reset to the offset. Non-reveal ads only push the header down.
 */
package com.calsavex.ads.listeners;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;

public final class InterScrollWebViewListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ViewGroup container;
    private final int offset;
    private final InterscrollerAdInterface ad;
    public static final String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";

    public InterScrollWebViewListener(ViewGroup containerView, int offset, InterscrollerAdInterface ad) {
        this.container = containerView;
        this.offset = offset;
        this.ad = ad;
    }

    /**
     * True when the ranges overlap, using the parent height for both sides: a scroll of 1000,
     * height of 800 and child at 1500 give true.
     */
    private boolean isAdInViewport(int parentViewY, int parentViewHeight, int childY) {
        if (parentViewY + parentViewHeight >= childY && parentViewY <= childY + parentViewHeight) {
            return true;
        }
        return false;
    }

    private void invalidateAdChild(ViewGroup adView) {
        View childAt;

        if (ad instanceof HtmlAd) {
            try {
                childAt = adView.getChildAt(0);

                ((ViewGroup)childAt).invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @SuppressLint("ResourceType")
    @Override
    public void onScrollChanged() {
        ViewGroup adBaseLayout;
        ViewGroup adContainerLayout;

        try {
            adBaseLayout = (ViewGroup) container.getParent();
            adContainerLayout = container.findViewById(R.string.dioAdContainerLayout);
        } catch (Exception e) {
            Log.e("DIO_SDK", FAILED_TO_GET_AD_VIEW);
            return;
        }


        if (adBaseLayout == null || adContainerLayout == null || adContainerLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        int parentViewY = adBaseLayout.getScrollY();
        int childY = (int) container.getY();


        try {
            // If a link in the chain is not a ViewGroup, the cast throws and the partial sum is
            // kept.
            ViewGroup vg = adContainerLayout;
            while(vg != container) {
                childY += vg.getTop();
                vg = (ViewGroup) vg.getParent();
            }

        } catch (Exception ignored) {}

        if (ad.isReveal()) {
            if (this.isAdInViewport(parentViewY, adBaseLayout.getHeight(), childY) && ViewabilityMeasurer.isVisible(adContainerLayout)) {
                // With a scroll of 1000, child at 1500 and offset 0, the container shifts by -500
                // to sit at the visible top, and the header shifts by 500.
                adContainerLayout.setTranslationY(parentViewY - childY + offset);
                ad.getHeaderLayout().setTranslationY(Math.max(childY - parentViewY - offset, 0));

                this.invalidateAdChild(adContainerLayout);
            } else {
                adContainerLayout.setTranslationY(offset);
                ad.getHeaderLayout().setTranslationY(offset);
            }
        } else {
            ad.getHeaderLayout().setTranslationY(Math.max(parentViewY - childY + offset,0));
        }
    }
}
