/*
 * Runs one step of a placement's ad-request loop. It checks the placement is InRing with auto
 * request enabled, then builds and sends an ad request whose callback reposts this task. Any
 * failure prints the stack trace and ends the loop.
 */
package com.calsavex.ads.worker;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.placements.InRingPlacement;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.AdRequest;

class AutoRequestTask implements  Runnable {
    final InRingAdService service;
    final String placementId;


    AutoRequestTask(InRingAdService service, String placementId) {
        this.service = service;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        // A newer task stored for the same placement makes this one stale, so it returns without
        // requesting and is never reposted.
        if (service.autoRequestTasks.get(placementId) != this) return;
        try {
            Controller controller = Controller.getInstance();
            Placement placement = controller.getPlacement(placementId);
            if (placement.getType() != AdUnitType.INRING) {
                throw new DioSdkException("Placement is not InRing");
            }

            if (!((InRingPlacement) placement).isAutoRequestEnabled()) {
                throw new DioSdkException("Auto request is disabled for Placement " + placementId);
            }

            AdRequest adRequest = placement.newAdRequestBuilder().build();
            // The task passes itself as the runnable to repost, so every callback reschedules this
            // same task.
            adRequest.setAdRequestListener(new AdRequestCallback(this, this));
            adRequest.requestAd();
        } catch (Exception e) {
            e.printStackTrace();
            // Drops any pending post of this task, so the loop for this placement stops.
            service.handler.removeCallbacks(this);
        }
    }
}
