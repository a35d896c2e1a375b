/*
 * Turns an infeed ad into a pinned headline once the list scrolls it to the top. On each scroll it
 * checks that the ad's row is the first visible item and that the ad's InfeedVideoCoverLayout
 * wants headline mode. It then locks touch scrolling, smooth-scrolls to the ad and starts the
 * headline transform. When the transform finishes, it unlocks, unregisters itself, moves the ad
 * view out of the list into the activity's decor view at the list's top, and hands it to a
 * HeadlineTouchListener for swipe-to-dismiss.
 */
package com.calsavex.ads.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.containers.InfeedVideoCoverLayout;

public class InfeedScrollListener extends RecyclerView.OnScrollListener {
    final InfeedAdInterface ad;
    private final int adPosition;
    /**
     * Ensures the lock and the transform are started at most once per listener.
     */
    private boolean headlineRequested = false;
    public static final String FAILED_TO_GET_AD_VIEW = "Failed to get AD view.";

    public InfeedScrollListener(InfeedAdInterface ad, int adPosition) {
        this.adPosition = adPosition;
        this.ad = ad;
    }

    /**
     * Returns 0 for layout managers that are not a LinearLayoutManager, so with those only an ad
     * at position 0 can trigger.
     */
    private int getFirstVisiblePosition(RecyclerView recyclerView) {
        int firstVisiblePosition = 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        }

        return firstVisiblePosition;
    }

    /**
     * Empty hook that HeadlineTouchListener calls after a headline ad is swiped off and removed;
     * subclasses may override it.
     */
    public void onAdSwipedOut() {

    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        ViewGroup adContainerLayout;
        try {
            adContainerLayout = (ViewGroup) recyclerView.getLayoutManager().findViewByPosition(adPosition);
        } catch (Exception e) {
            Log.e("DIO_SDK", "Failed to get AD container.");
            return;
        }
        InfeedVideoCoverLayout adLayout;

        try {
            adLayout = (InfeedVideoCoverLayout)ad.getView();
        } catch (Exception e) {
            Log.e("DIO_SDK", FAILED_TO_GET_AD_VIEW);
            recyclerView.removeOnScrollListener(this);
            return;
        }
        if (adContainerLayout == null || adLayout == null
                || adLayout.isInHeadlineState() || !adLayout.isApplyHeadline()) {
            return;
        }

        int finalAdPosition = adPosition;
        if (this.getFirstVisiblePosition(recyclerView) != finalAdPosition) {
            return;
        }

        if (headlineRequested) {
            return;
        }

        // Block user scrolling while the ad is moved into headline mode
        RecyclerView.SimpleOnItemTouchListener sotl = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Every touch is swallowed and the list is snapped back to the ad, which freezes
                // user scrolling until the finish callback removes this listener.
                rv.scrollToPosition(finalAdPosition);
                return true;
            }
        };

        recyclerView.addOnItemTouchListener(sotl);

        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), finalAdPosition);

        headlineRequested = true;

        // Registered before goToHeadlineMode so that it is already attached when the transform
        // starts.
        adLayout.addOnTransformFinishListener(() -> {
            recyclerView.removeOnItemTouchListener(sotl);
            recyclerView.removeOnScrollListener(this);

            ViewGroup rootDecorView = (ViewGroup) ((Activity) recyclerView.getContext()).getWindow().getDecorView();
            if (adLayout.getParent() == null) {
                return;
            }

            try {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
                recyclerView.removeView(adContainerLayout);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            int topToSet = 0;

            ViewGroup vg = recyclerView;
            // Sums the tops from the list up to the decor view, giving the list's y within the
            // decor view; for example, tops of 0, 56 and 24 give 80.
            while (vg != rootDecorView) {
                try {
                    topToSet += vg.getTop();
                    vg = (ViewGroup) vg.getParent();
                } catch (Exception e) {
                    break;
                }
            }

            adLayout.setY(topToSet);

            if (!adLayout.isFullWidth()) {
                // Centers the ad using integer math: a decor width of 1080 and an ad width of 900
                // give an offset of 90.
                adLayout.setTranslationX((rootDecorView.getWidth() - adLayout.getWidth()) / 2);
            }
            adLayout.setZ(1);
            rootDecorView.addView(adLayout);
            adLayout.bringToFront();

            adLayout.setOnTouchListener(new HeadlineTouchListener(this, adLayout));
        });

        adLayout.goToHeadlineMode();
    }
}
