/*
 * Handles the end of an interstitial video: tells its event listener, then closes the hosting
 * activity later unless an end card exists.
 */
package com.calsavex.ads.ads;

import android.os.Handler;

import com.calsavex.ads.ads.components.VideoPlayer;

class CompletionListener extends VideoPlayer.OnCompletionListener {
    final Interstitial.InterstitialVideo video;

    CompletionListener(Interstitial.InterstitialVideo video) {
        this.video = video;
    }

    @Override
    public void onComplete() {
        if (video.eventListener != null) {
            video.eventListener.onAdCompleted(video);
        }

        FinishRunnable r = new FinishRunnable(this);

        if (this.video.endCard == null) {
            Handler handler = new Handler();
            // Delay is 1500 milliseconds, run on the looper of the calling thread.
            handler.postDelayed(r, 1500);
        }
    }
}
