/*
 * Countdown that fills a progress bar and then dismisses the headline ad. Each tick sets the bar
 * to the elapsed milliseconds. On finish, the ad loses its touch and click listeners and swipe-off
 * is allowed. The ad then slides up by its own height over 500 ms before DismissEndAction runs.
 */
package com.calsavex.ads.listeners;

import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calsavex.ads.R;
import com.calsavex.ads.containers.HeadlineCoverLayout;

class HeadlineDismissTimer extends CountDownTimer {
    final ProgressBar progressBar;
    final int durationMillis;
    final ViewGroup adView;

    final HeadlineSnapListener snapListener;

    HeadlineDismissTimer(final HeadlineSnapListener snapListener,
                                long millisInFuture,
                                long countDownInterval,
                                ProgressBar progressBar,
                                int durationMillis,
                                ViewGroup adView) {
        super(millisInFuture, countDownInterval);
        this.snapListener = snapListener;
        this.progressBar = progressBar;
        this.durationMillis = durationMillis;
        this.adView = adView;
    }

    public void onTick(long millisUntilFinished) {
        // Elapsed time is durationMillis minus the remaining time: with 5000 and 3000 left,
        // progress is 2000. The bar's max must be on the same millisecond scale.
        progressBar.setProgress((int) (durationMillis - millisUntilFinished));
    }

    public void onFinish() {
        adView.setOnTouchListener(null);
        adView.setOnClickListener(null);
        final HeadlineCoverLayout adCoverLayout = adView.findViewById(R.id.headline_ad_layout);
        adCoverLayout.setAllowSwipeOff(true);

        Runnable endAction = new DismissEndAction(this);

        // ViewPropertyAnimator.withEndAction needs API 16, so older devices skip the slide and run
        // the end action at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            adView.animate()
                    .withEndAction(endAction)
                    .y(adView.getY() - adView.getHeight())
                    .setDuration(500)
                    .start();
        } else {
            endAction.run();
        }
    }
}
