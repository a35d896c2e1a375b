/*
 * Fires a request at one beacon URL fixed at construction, with callBeacon delegating to
 * BeaconApi.
 */
package com.calsavex.ads.service;

import com.calsavex.ads.network.api.BeaconApi;

public class BeaconService {
    private final BeaconApi beaconApi;

    public BeaconService(String beaconUrl) {
        this.beaconApi = new BeaconApi(beaconUrl);
    }

    public void callBeacon() {
        beaconApi.makeRequest();
    }
}
