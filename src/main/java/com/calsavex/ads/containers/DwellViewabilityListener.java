/*
 * Starts the dwell hold once the interscroller ad is fully in view. It blocks drag scrolling,
 * snaps the list to the ad and shows a progress bar sized to the ad's hold period. It then starts
 * a DwellCountdownTimer that later lifts the block. The container and recyclerView fields are read
 * by the timer and by DwellScrollDismissListener through their owner reference.
 */
package com.calsavex.ads.containers;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;

class DwellViewabilityListener extends ViewabilityMeasurer.OnViewabilityChangeListener {
    final InterscrollerContainer container;
    final RecyclerView recyclerView;
    final int adPosition;

    DwellViewabilityListener(InterscrollerContainer container, RecyclerView recyclerView, int adPosition) {
        this.container = container;
        this.recyclerView = recyclerView;
        this.adPosition = adPosition;
    }

    @Override
    public void onViewabilityChange(int visiblePercent, ViewabilityMeasurer.POSITION position) {
        // The hold starts at 99 percent or more visible, or when the measurer reports the bottom
        // in view, and only while the ad is still in dwell mode. The disableDwell call below makes
        // later callbacks skip this block.
        if (
                (visiblePercent >= 99
                        || position == ViewabilityMeasurer.POSITION.BOTTOM_IS_VISIBLE
                ) && container.interscrollerAd.isDwell()) {

            RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Intercepting every event while the list is being dragged consumes the
                    // gesture, so the user cannot scroll away during the hold.
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                        return true;
                    }
                    return false;
                }
            };

            recyclerView.addOnItemTouchListener(touchListener);

            // Snaps the list so the ad's row at adPosition is in view before the hold starts.
            recyclerView.scrollToPosition(adPosition);

            ProgressBar progressBar = container.interscrollerAd.addProgressBar();
            progressBar.setVisibility(View.VISIBLE);
            // A hold period of 5 gives 5000 ms, used both as the bar's max and as the timer
            // length.
            int durationMillis = container.interscrollerAd.getHoldPeriod() * 1000; //seconds to milliseconds
            progressBar.setMax(durationMillis);
            // The timer ticks every 10 ms.
            DwellCountdownTimer timer = new DwellCountdownTimer(
                    this, durationMillis, 10 ,progressBar, durationMillis, touchListener
            );
            timer.start();
            container.interscrollerAd.disableDwell();
        }
    }
}
