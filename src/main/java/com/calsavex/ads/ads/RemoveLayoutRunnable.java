/*
 * Runs when the slide-out animation ends and removes the headline video layout from its parent, if
 * it still has one.
 */
package com.calsavex.ads.ads;

import android.view.ViewGroup;

class RemoveLayoutRunnable implements Runnable {
    final HeadlineVideoCompletionListener completionListener;

    RemoveLayoutRunnable(HeadlineVideoCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void run() {
        if (completionListener.headlineVideo.headlineLayout.getParent() != null) {
            ((ViewGroup) completionListener.headlineVideo.headlineLayout.getParent()).removeView(completionListener.headlineVideo.headlineLayout);
        }
    }
}
