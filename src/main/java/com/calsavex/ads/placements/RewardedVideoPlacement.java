/*
 * Placement for the REWARDEDVIDEO unit, marked deprecated; it only sets its unit type and adds no
 * behaviour.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.AdUnitType;

@Deprecated
public class RewardedVideoPlacement extends Placement {
    public RewardedVideoPlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.REWARDEDVIDEO;
    }
}
