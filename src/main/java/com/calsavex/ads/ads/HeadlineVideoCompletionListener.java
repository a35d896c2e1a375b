/*
 * Handles the end of a headline video. It notifies the event listener, then either slides a
 * collapsed layout off screen and closes the unit, or hides the progress bar and restarts playback
 * so that an expanded layout keeps looping.
 */
package com.calsavex.ads.ads;

import android.view.View;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.VideoPlayer;

class HeadlineVideoCompletionListener extends VideoPlayer.OnCompletionListener {
    final Headline.HeadlineVideo headlineVideo;

    HeadlineVideoCompletionListener(Headline.HeadlineVideo headlineVideo) {
        this.headlineVideo = headlineVideo;
    }

    @Override
    public void onComplete() {
        if (headlineVideo.eventListener != null) {
            headlineVideo.eventListener.onAdCompleted(headlineVideo);
        }
        RemoveLayoutRunnable removeLayoutRunnable = new RemoveLayoutRunnable(this);

        // A collapsed layout moves up by its own height over 500 ms, and RemoveLayoutRunnable
        // removes it when the animation ends; close runs at once, before the animation finishes.
        if (headlineVideo.headlineLayout.isCollapsed()) {
            headlineVideo.headlineLayout.animate()
                    .withEndAction(removeLayoutRunnable)
                    .y(headlineVideo.headlineLayout.getY() - headlineVideo.headlineLayout.getHeight())
                    .setDuration(500)
                    .start();

            headlineVideo.close();

            return;
        }
        View progressBar = headlineVideo.headlineLayout.findViewById(R.string.videoProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Calling start on a completed MediaPlayer plays it again from the beginning. playerState
        // is set by hand because start is called on the underlying MediaPlayer, not through the
        // player.
        headlineVideo.player.getMediaPlayer().start();
        headlineVideo.player.playerState = VideoPlayer.PlayerState.Playing;
    }
}
