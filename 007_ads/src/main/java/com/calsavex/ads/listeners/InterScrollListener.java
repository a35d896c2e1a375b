/*
 * A scroll listener that shifts the ad container inside the list item at adPosition against that
 * item's scrolling, so the ad content holds a fixed place relative to the list. In reveal mode it
 * also moves the ad's header and, unless the footer is locked, its footer. Otherwise it moves only
 * the header. For HTML ads, the content's first child is redrawn after each shift.
 */
package com.calsavex.ads.listeners;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;

public final class InterScrollListener extends RecyclerView.OnScrollListener {
    public static final String TAG = "InterScrollListener";
    public static final String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";
    private int adPosition;
    private int adOffset;
    private InterscrollerAdInterface ad;

    public InterScrollListener(int adPosition, int adOffset, InterscrollerAdInterface ad) {
        this.ad = ad;
        this.adOffset = adOffset;
        this.adPosition = adPosition;
    }

    /**
     * A missing first child, or one that is not a ViewGroup, is printed and ignored.
     */
    private void invalidateAdContent(ViewGroup parent) {
        if (ad instanceof HtmlAd) {
            try {
                ViewGroup view = (ViewGroup) parent.getChildAt(0);
                view.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        ViewGroup mostCenterView = null;

        try {
            mostCenterView = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(this.adPosition);
        } catch (Exception e) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
            e.printStackTrace();
        }

        // Nothing moves while the item is not laid out or not visible.
        if (mostCenterView == null || mostCenterView.getVisibility() != View.VISIBLE) return;

        View adView = mostCenterView.findViewById(R.string.dioAdContainerLayout);
        if (adView == null) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
            return;
        }

        // Relative to the RecyclerView; it goes negative as the item scrolls past the list's top.
        int mostCenterViewTop = mostCenterView.getTop();
        if (this.ad.isReveal()) {
            // Example: with adOffset 100 and the item's top at 400, the translation is -300, so
            // the ad content's top stays at list Y 100 wherever the item sits.
            adView.setTranslationY(-mostCenterViewTop + this.adOffset);
            // Example: with the top at 400 the header is pushed down by 300; with the top at or
            // above 100 it stays at 0.
            this.ad.getHeaderLayout().setTranslationY(Math.max((float) mostCenterViewTop - this.adOffset, 0));

            // If the footer is not locked move it as well
            if (!this.ad.isFooterLocked()) {
                // The footer stays at Y 0 until the item's top goes above the list, then follows
                // it; e.g. a top of -50 gives -50.
                this.ad.getFooterLayout().setY(Math.min(mostCenterViewTop, 0));
            }
            this.invalidateAdContent((ViewGroup) adView);
        } else {
            // Example: with adOffset 100 and the top at 40, the header is pushed down 60; with the
            // top at or below 100 it stays at 0.
            this.ad.getHeaderLayout().setTranslationY(Math.max(-mostCenterViewTop + this.adOffset, 0));
        }
    }
}
