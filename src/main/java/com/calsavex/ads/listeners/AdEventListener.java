/*
 * Callbacks for an ad's display lifecycle. Implementers must handle shown, failed-to-show, click
 * and close, while start, completion and sound toggle default to doing nothing.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;

public interface AdEventListener {
    void onShown(Ad ad);

    default void onAdStarted(Ad ad) {

    }

    default void onAdCompleted(Ad ad) {

    }

    void onFailedToShow(Ad ad, DIOError error);

    void onClicked(Ad ad);

    void onClosed(Ad ad);

    default void onSoundToggle(boolean enabled) {

    }
}
