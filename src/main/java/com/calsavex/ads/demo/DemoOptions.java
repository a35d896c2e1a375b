/*
 * Supplies an ad unit type and a JSON ad response, and receives an Ad through a callback.
 */
package com.calsavex.ads.demo;

import androidx.annotation.NonNull;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;

import org.json.JSONObject;

public interface DemoOptions {
    @NonNull
    AdUnitType getAdUnitType();

    @NonNull
    JSONObject getDemoAdResponse();

    void onDemoPrepared(Ad ad);
}
