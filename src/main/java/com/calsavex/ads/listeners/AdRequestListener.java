package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;

/**
 * Simple AdRequestListener that get called on RequestAd events
 */
public interface AdRequestListener {
    /**
     * Is called when an Ad is succesfully received and parsed
     * @param ad Recieved Ad
     */
    void onAdReceived(Ad ad);

    /**
     * Is called if there is no fill for the requested Placement
     * @param error the no-fill error
     */
    void onNoAds(DIOError error);

    /**
     * Is called if RequestAd fails due to different network and internal errors
     * @param error the error that occured
     */
    void onFailedToLoad(DIOError error);
}
