/*
 * Drives the interscroller effect for an ad row inside a RecyclerView. On every scroll it finds
 * the ad container in the row at adPosition and computes the container's y within the list. It
 * then sets translations so a reveal ad stays fixed adOffset pixels from the list top while the
 * row scrolls over it, or, for other ads, pushes the header down to keep it in view. The listener
 * unregisters itself once the ad is disposed.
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
    private final int adPosition;
    private final int adOffset;
    private final InterscrollerAdInterface ad;
    public static final String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";

    public InterScrollListener(int adPosition, int adOffset, InterscrollerAdInterface ad) {
        this.ad = ad;
        this.adOffset = adOffset;
        this.adPosition = adPosition;
    }

    /**
     * Only HtmlAd content is redrawn after translation; any failure is printed and ignored.
     */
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
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (ad.isDisposed()) {
            recyclerView.removeOnScrollListener(this);
            return;
        }
        ViewGroup row = null;

        try {
            row = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e("DIO_SDK", FAILED_TO_GET_AD_VIEW);
            e.printStackTrace();
        }

        if (row == null || row.getVisibility() != View.VISIBLE) {
            return;
        }

        View adContainerLayout;

        if ((adContainerLayout = row.findViewById(R.string.dioAdContainerLayout)) == null) {
            Log.e("DIO_SDK", FAILED_TO_GET_AD_VIEW);
            return;
        }

        // Adds the row top to each top along the container chain up to the row; a row at 300 with
        // the container 50 inside it gives 350.
        int originalAdY = row.getTop();

        try {
            ViewGroup vg = (ViewGroup) adContainerLayout;
            while(vg != row) {
                originalAdY += vg.getTop();
                vg = (ViewGroup) vg.getParent();
            }

        } catch (Exception ignored) {}

        View headerView = ad.getHeaderLayout();

        if (ad.isReveal()) {
            // Cancels the container's position so it draws adOffset below the list top: a y of 350
            // with offset 0 gives -350.
            adContainerLayout.setTranslationY(-originalAdY + adOffset);
            this.invalidateAdChild((ViewGroup) adContainerLayout);

            if (headerView != null) {
                headerView.setTranslationY(Math.max(originalAdY - adOffset, 0));
            }

        } else {
            if (headerView != null) {
                // The header moves down only once the container passes above the offset: a y of
                // -40 with offset 0 gives 40.
                headerView.setTranslationY(Math.max(-originalAdY + adOffset, 0));
            }
        }
    }
}
