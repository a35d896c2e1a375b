/*
 * Medium rectangle placement: it sets the unit type to MEDIUMRECTANGLE, loads from an ORTB
 * response through the shared Placement flow, and builds a new MediumRectangleContainer for each
 * ad request id.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.MediumRectangleContainer;

public class MediumRectanglePlacement extends Placement implements InlinePlacementInterface {
    public MediumRectanglePlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.MEDIUMRECTANGLE;
    }

    public void loadMRECTFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }

    @Override
    public MediumRectangleContainer getContainer(String adRequestId){
        return new MediumRectangleContainer(this, adRequestId);
    }

}
