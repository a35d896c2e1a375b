/*
 * Keeps an interscroller ad pinned while its RecyclerView scrolls. On each scroll it finds the row
 * at the ad's adapter position and the ad container inside that row, then sums the container's top
 * offset. It uses that offset to translate the container and the ad's header layout. In reveal
 * mode the container moves against the scroll and the header is pushed down; otherwise only the
 * header moves. HTML ads are also invalidated so their web content redraws at the new position.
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

    private InterscrollerAdInterface interscrollerAd;

    public InterScrollListener(int adPosition, int adOffset, InterscrollerAdInterface interscrollerAd) {
        this.interscrollerAd = interscrollerAd;
        this.adOffset = adOffset;
        this.adPosition = adPosition;
    }

    /**
     * Acts only for HtmlAd and expects the ad view's first child to be a ViewGroup; a failed cast
     * or a null child is caught and printed.
     */
    private void invalidateAdView(ViewGroup adView) {
        if (interscrollerAd instanceof  HtmlAd) {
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
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // get the item view holding the ad
        ViewGroup itemView = null;
        try {
            // findViewByPosition returns null when the ad row is not laid out; an exception, such
            // as a missing layout manager, is logged and leaves itemView null.
            itemView = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
        }

        if (itemView == null || itemView.getVisibility() != View.VISIBLE) return;

        View adContainer = itemView.findViewById(R.string.dioAdContainerLayout);
        if (adContainer == null) {
            Log.e(TAG, FAILED_TO_GET_AD_VIEW);
            return;
        }

        // obtain the offset
        int offset = itemView.getTop();
        // A non-ViewGroup parent or a chain that never reaches the row throws, and the sum
        // gathered so far is used.
        try {
            ViewGroup current = (ViewGroup) adContainer;
            while (current != itemView) {
                offset += current.getTop();
                current = (ViewGroup) current.getParent();
            }
        } catch (Exception e) {
            // keep the offset summed so far
        }

        // scroll the banner
        if (interscrollerAd.isReveal()) {
            // With offset -280 and adOffset 0, the container is shifted down 280 to cancel the
            // scroll and the header gets max(-280, 0) = 0.
            adContainer.setTranslationY(-offset + adOffset);
            interscrollerAd.getHeaderLayout().setTranslationY(Math.max(offset - adOffset, 0));

            invalidateAdView((ViewGroup) adContainer);
        } else {
            // Here the same offset pushes only the header down, by max(280, 0) = 280; the header's
            // translation is never negative.
            interscrollerAd.getHeaderLayout().setTranslationY(Math.max(-offset + adOffset, 0));
        }
    }
}
