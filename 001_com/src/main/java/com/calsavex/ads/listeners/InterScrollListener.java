/*
 * Moves an ad's parts as the RecyclerView scrolls, so a fixed adapter position can act as a
 * scrolling window onto the ad. On each scroll it finds the item view at that position and reads
 * its top offset. For reveal ads it shifts the ad content opposite to the scroll and moves the
 * header and footer. For other ads it moves only the header. HtmlAd content gets an extra redraw
 * of a deeply nested child.
 */
package com.calsavex.ads.listeners;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;

public final class InterScrollListener extends RecyclerView.OnScrollListener {
    private InterscrollerAdInterface ad;
    private int adPosition;
    public static final String TAG = "InterScrollListener";

    public InterScrollListener(int position, InterscrollerAdInterface ad) {
        this.ad = ad;
        this.adPosition = position;
    }

    private void invalidateHtmlAdView(ViewGroup adContentView) {
        if (ad instanceof HtmlAd) {
            try {
                ((ViewGroup) ((ViewGroup) adContentView.getChildAt(0)).getChildAt(0)).getChildAt(0).invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        ViewGroup adView = null;

        try {
            // A null layout manager throws here; adView then stays null and the whole update is
            // skipped. findViewByPosition also gives null when the item is not laid out.
            adView = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get AD view.");
            e.printStackTrace();
        }

        if ((adView != null) && adView.getChildAt(0) != null && adView.getVisibility() == View.VISIBLE) {
            // Negative once the item passes the list top, for example -120 after scrolling 120px
            // past it.
            int scrollDistanceOfAd = adView.getTop();

            if (ad.isReveal()) {
                // Counter-translate the ad content so it stays in place while the list scrolls.
                adView.getChildAt(0).setTranslationY(-scrollDistanceOfAd);
                // top=80 moves the header down 80, while top=-120 gives 0.
                ad.getHeaderLayout().setTranslationY(Math.max(scrollDistanceOfAd, 0));

                if (!ad.isFooterLocked()) {
                    // top=-120 gives y=-120, and any positive top gives 0.
                    ad.getFooterLayout().setY(Math.min(scrollDistanceOfAd, 0));
                }

                this.invalidateHtmlAdView(adView);

            } else {
                // The mirror of the reveal case: top=-120 gives 120, while top=80 gives 0.
                ad.getHeaderLayout().setTranslationY(Math.max(-scrollDistanceOfAd, 0));
            }

        }
    }
}
