/*
 * Lazily created singleton that passes SDK init success or failure on to every non-null listener
 * in a string-keyed map. The adapters in this package remove their entry, keyed by placement id,
 * when MoPub invalidates them.
 */
package com.calsavex.ads.adapters.mopub;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.SdkInitListener;

import java.util.HashMap;

public class DioSdkInitListener implements SdkInitListener {
    private HashMap<String, SdkInitListener> listeners = new HashMap<>();
    public static DioSdkInitListener instance;

    public static DioSdkInitListener getInstance() {
        if (DioSdkInitListener.instance == null) {
            DioSdkInitListener.instance = new DioSdkInitListener();
        }

        return DioSdkInitListener.instance;
    }

    private DioSdkInitListener() {

    }

    public void removeListener(String key) {
        this.listeners.remove(key);
    }

    @Override
    public void onInit() {
        // Null values in the map are skipped rather than called, so an entry mapped to null does
        // not stop the others from being notified.
        for (SdkInitListener l: this.listeners.values()) {
            if (l != null) {
                l.onInit();
            }
        }
    }

    @Override
    public void onInitError(DIOError err) {
        for (SdkInitListener l: this.listeners.values()) {
            if (l != null) {
                l.onInitError(err);
            }
        }
    }
}
