/*
 * Runs after opening; calls collectAndTriggerEvent(100) only while the HTML ad's container is
 * still non-null.
 */
package com.calsavex.ads.ads;

class OpenRunnable implements Runnable {
    final OpenListener listener;

    OpenRunnable(OpenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.html.container != null) {
            this.listener.html.collectAndTriggerEvent(100);
        }
    }
}
