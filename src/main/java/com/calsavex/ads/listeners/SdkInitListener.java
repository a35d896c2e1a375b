package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

/**
 * Callback pair reporting whether SDK initialization succeeded or failed.
 */
public interface SdkInitListener {

    /**
     * Is called on success init
     */
    void onInit();

    /**
     * Is called on some error acquired during init
     *
     * @param reason reason of error
     */
    void onInitError(DIOError reason);
}
