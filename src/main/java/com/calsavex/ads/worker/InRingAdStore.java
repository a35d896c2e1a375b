/*
 * Holds at most one ready ad per placement id in a lazily created shared instance; adding replaces
 * the earlier ad and reading removes it, so each stored ad is handed out once.
 */
package com.calsavex.ads.worker;

import androidx.annotation.Nullable;

import com.calsavex.ads.ads.InRing;

import java.util.HashMap;
import java.util.Map;

public class InRingAdStore {

    private final Map ads;
    private static InRingAdStore instance = null;

    private InRingAdStore() {
        ads = new HashMap<String, InRing>();
    }

    public static InRingAdStore getInstance() {
        if (instance == null) {
            instance = new InRingAdStore();
        }
        return instance;
    }

    public void addAd(String placementId, InRing ad) {
        ads.put(placementId, ad);
    }

    @Nullable
    public InRing getAd(String placementId) {
        // Returns null when nothing is stored for the placement.
        return (InRing) ads.remove(placementId);
    }

    public void clear() {
        ads.clear();
    }
}
