/*
 * Runnable that detaches the progress timer's view group from whatever parent holds it.
 */
package com.calsavex.ads.listeners;

import android.view.View;
import android.view.ViewGroup;

class HeadlineProgressRemover implements Runnable {

    final HeadlineProgressTimer progressTimer;

    HeadlineProgressRemover(HeadlineProgressTimer headlineProgressTimer) {
        progressTimer = headlineProgressTimer;
    }

    @Override
    public void run() {
        // An already detached group is left alone, which avoids casting a null parent.
        if(progressTimer.viewGroup.getParent() != null) {
            ((ViewGroup) progressTimer.viewGroup.getParent()).removeView(progressTimer.viewGroup);
        }

    }
}
