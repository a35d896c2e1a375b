/*
 * Banner ad placement: it sets its unit type to BANNER, loads ads from an ORTB response through
 * the shared Placement flow, and builds a BannerContainer bound to one ad request.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.BannerContainer;

public class BannerPlacement extends Placement implements InlinePlacementInterface {
    public BannerPlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.BANNER;
    }

    public void loadBannerFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }

    @Override
    public BannerContainer getContainer(String adRequestId) {
        return new BannerContainer(this, adRequestId);
    }
}
