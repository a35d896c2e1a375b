/*
 * Counts down an interscroller's hold period while filling the progress bar. When the countdown
 * ends it drops the click listener, removes the scroll lock, hides the bar and releases the dwell
 * and sticky state. DwellClickListener can also call onFinish directly.
 */
package com.calsavex.ads.containers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.AdUnit;

class DwellCountDownTimer extends CountDownTimer {
    final StickyViewabilityListener owner;
    final ProgressBar progressBar;
    final RecyclerView.SimpleOnItemTouchListener touchListener;

    DwellCountDownTimer(StickyViewabilityListener owner, long millisInFuture, long countDownInterval, ProgressBar progressBar, RecyclerView.SimpleOnItemTouchListener touchListener) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.progressBar = progressBar;
        this.touchListener = touchListener;
    }

    public void onTick(long millisUntilFinished) {
        // Progress is the elapsed milliseconds: a hold period of 5 with 3200 ms left shows 1800 of
        // 5000.
        progressBar.setProgress((int)((long)(owner.container.ad.getHoldPeriod() * 1000) - millisUntilFinished));
    }

    @Override
    public void onFinish() {
        ((AdUnit)owner.container.ad).removeOnClickListener();
        this.owner.recyclerView.removeOnItemTouchListener(touchListener);
        this.progressBar.setVisibility(View.GONE);
        this.owner.container.ad.releaseDwell();
        this.owner.container.releaseSticky();
        this.cancel();
    }
}
