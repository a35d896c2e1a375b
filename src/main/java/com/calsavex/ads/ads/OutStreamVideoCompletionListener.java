/*
 * Handles the end of out-stream playback: it tells the event listener, if one is set, then slides
 * the cover up out of view and detaches it.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.components.VideoPlayer;

class OutStreamVideoCompletionListener extends VideoPlayer.OnCompletionListener {
    final OutStreamVideo outStreamVideo;

    OutStreamVideoCompletionListener(OutStreamVideo outStreamVideo) {
        this.outStreamVideo = outStreamVideo;
    }

    @Override
    public void onComplete() {
        if (this.outStreamVideo.eventListener != null) {
            this.outStreamVideo.eventListener.onAdCompleted(this.outStreamVideo);
        }

        Runnable r = new RemoveAdViewRunnable(this);

        // From Jelly Bean on, the cover moves up by its own height over 500 ms and is removed at
        // the end; older versions remove it at once, and close() runs right away in both cases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            this.outStreamVideo.coverLayout.animate().withEndAction(r).y(this.outStreamVideo.coverLayout.getY() - this.outStreamVideo.coverLayout.getHeight()).setDuration(500L).start();

        } else {
            r.run();
        }

        this.outStreamVideo.close();
    }
}
