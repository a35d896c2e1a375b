/*
 * Placement for the INRING ad unit that carries two flags, both on by default, and turns the sound
 * control off.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.AdUnitType;

public class InRingPlacement extends Placement {
    private boolean autoRequestEnabled = true;
    private boolean primerMessage = true;

    public InRingPlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.INRING;
    }

    /**
     * Overrides the base default of true, so this unit type never reports a sound control.
     */
    @Override
    public boolean isShowSoundControl() {
        return false;
    }

    public boolean isAutoRequestEnabled() {
        return autoRequestEnabled;
    }

    public void setAutoRequestEnabled(boolean autoRequestEnabled) {
        this.autoRequestEnabled = autoRequestEnabled;
    }

    public boolean getPrimerMessage() {
        return this.primerMessage;
    }

    public void setPrimerMessage(boolean primerMessage) {
        this.primerMessage = primerMessage;
    }
}
