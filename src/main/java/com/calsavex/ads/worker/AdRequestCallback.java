/*
 * Stores each ad a placement receives and reposts the given task on the service's handler, so
 * requests keep repeating: after the ad's time to live on success, or after the service's backoff
 * delay when no ad arrives or loading fails.
 */
package com.calsavex.ads.worker;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.InRing;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdRequestListener;

class AdRequestCallback implements AdRequestListener {
    final Runnable task;
    final AutoRequestTask autoRequestTask;

    AdRequestCallback(AutoRequestTask autoRequestTask, Runnable task)
    {
        this.autoRequestTask = autoRequestTask;
        this.task = task;
    }

    @Override
    public void onAdReceived(Ad ad) {
        InRingAdStore adStore = InRingAdStore.getInstance();
        adStore.addAd(autoRequestTask.placementId, (InRing) ad);
        autoRequestTask.service.handler.postDelayed(task, ad.getAdTimeToLive() * 1000L);
        // A success restarts the placement's backoff from its shortest step.
        autoRequestTask.service.retryCounts.put(autoRequestTask.placementId, 0);
    }

    @Override
    public void onNoAds(DIOError error) {
        // The retry count is left as is, so each further empty answer waits longer.
        autoRequestTask.service.handler.postDelayed(task, autoRequestTask.service.getRetryDelay(autoRequestTask.placementId));
    }

    @Override
    public void onFailedToLoad(DIOError error) {
        // Zeroing the count first means every load failure waits 31 s (10^0 + 30), then leaves the
        // count at 1.
        autoRequestTask.service.retryCounts.put(autoRequestTask.placementId, 0);
        autoRequestTask.service.handler.postDelayed(task, autoRequestTask.service.getRetryDelay(autoRequestTask.placementId));
    }
}
