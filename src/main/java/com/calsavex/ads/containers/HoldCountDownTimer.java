/*
 * Counts down a sticky hold and fills the progress bar on each tick. On finish, it removes the
 * click and touch-lock listeners, hides the bar and releases the dwell and sticky state.
 */
package com.calsavex.ads.containers;

import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.calsavex.ads.ads.AdUnit;

class HoldCountDownTimer extends CountDownTimer {
    final ProgressBar progressBar;
    final StickyViewabilityListener stickyListener;
    final RecyclerView.SimpleOnItemTouchListener touchListener;

    HoldCountDownTimer(StickyViewabilityListener stickyListener, long l, long i, ProgressBar progressBar, RecyclerView.SimpleOnItemTouchListener touchListener) {
        super(l, i);
        this.stickyListener = stickyListener;
        this.progressBar = progressBar;
        this.touchListener = touchListener;
    }

    @Override
    public void onTick(long l) {
        // Progress is the elapsed time in milliseconds. For example, with a 3 s hold and 1200 ms
        // left, the bar shows 1800 of 3000.
        progressBar.setProgress(stickyListener.container.ad.getHoldPeriod() * 1000 - (int) l);
    }

    @Override
    public void onFinish() {
        ((AdUnit) stickyListener.container.ad).removeOnClickListener();
        stickyListener.recyclerView.removeOnItemTouchListener(touchListener);
        progressBar.setVisibility(View.GONE);
        stickyListener.container.ad.releaseDwell();
        stickyListener.container.releaseSticky();
        cancel();
    }
}
