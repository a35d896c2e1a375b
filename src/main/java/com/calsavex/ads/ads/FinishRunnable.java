/*
 * Delayed task that finishes the video's activity, doing nothing if the activity is null by then.
 */
package com.calsavex.ads.ads;

class FinishRunnable implements Runnable {
    final CompletionListener listener;

    FinishRunnable(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.video.activity != null) {
            this.listener.video.activity.finish();
        }
    }
}
