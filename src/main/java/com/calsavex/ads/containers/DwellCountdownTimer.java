/*
 * Runs the dwell hold period for an interscroller ad. Each tick fills the progress bar with the
 * elapsed milliseconds. On finish it ends dwell, removes the drag lock that
 * DwellViewabilityListener installed, hides the bar and slides the footer up. It then arms a
 * one-shot scroll listener that hides the footer again.
 */
package com.calsavex.ads.containers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Interscroller;

class DwellCountdownTimer extends CountDownTimer {
    final ProgressBar progressBar;
    final int durationMillis;
    final RecyclerView.SimpleOnItemTouchListener touchListener;
    final DwellViewabilityListener owner;

    DwellCountdownTimer(DwellViewabilityListener owner, long millisInFuture, long countDownInterval, ProgressBar progressBar, int durationMillis, RecyclerView.SimpleOnItemTouchListener touchListener) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.progressBar = progressBar;
        this.durationMillis = durationMillis;
        this.touchListener = touchListener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Elapsed time is durationMillis minus the time left: with 5000 ms total and 1200 ms left,
        // progress is 3800 against a max of 5000.
        progressBar.setProgress((int)(durationMillis - millisUntilFinished));
    }

    @Override
    public void onFinish() {
        owner.container.interscrollerAd.disableDwell();
        // With the touch listener gone, drag gestures reach the RecyclerView again, so the list
        // can scroll past the ad.
        owner.recyclerView.removeOnItemTouchListener(touchListener);
        progressBar.setVisibility(View.GONE);

        owner.container.interscrollerAd.getFooterLayout().setVisibility(View.VISIBLE);
        owner.container.interscrollerAd.getFooterLayout().animate()
                .translationYBy(-AdUnit.dpToPx(Interscroller.FOOTER_HEIGHT)).start();
        cancel();

        // The footer stays shown until the first scroll after the hold, and that scroll hides it.
        owner.recyclerView.addOnScrollListener(new DwellScrollDismissListener(this));
    }
}
