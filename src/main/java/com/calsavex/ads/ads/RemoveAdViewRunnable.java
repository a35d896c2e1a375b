/*
 * Detaches the completed ad's cover layout from whatever view group currently holds it.
 */
package com.calsavex.ads.ads;

import android.view.ViewGroup;

class RemoveAdViewRunnable implements Runnable {
    final OutStreamVideoCompletionListener listener;

    RemoveAdViewRunnable(OutStreamVideoCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ((ViewGroup)this.listener.outStreamVideo.coverLayout.getParent()).removeView(this.listener.outStreamVideo.coverLayout);
    }
}
