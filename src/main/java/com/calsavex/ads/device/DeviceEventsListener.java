package com.calsavex.ads.device;

/**
 * Device set-up events that SDK init waits for.
 */
public interface DeviceEventsListener {
    void onDeviceIdRetrieved();

    default void onGeoPermissionRequestResult() {
    }
}
