/*
 * Base for ads served through a third-party provider. The constructor keeps the raw ad JSON and
 * picks a provider from its displaymanager key, and subclasses use both to load. Impressions fire
 * only the DIO beacon, and sound control does nothing.
 */
package com.calsavex.ads.mediation;

import com.calsavex.ads.ads.AdUnit;

import org.json.JSONObject;

public abstract class MediatedAd extends AdUnit {
    protected final String MEDIATED = "Mediated Ad. ";
    protected JSONObject adData;
    protected MediatedAdProvider mediatedAdProvider;

    public MediatedAd(JSONObject adData) {
        super(adData);
        this.adData = adData;
        // A missing or unrecognised key leaves the provider null, which the subclasses' preload
        // reports as an error.
        this.mediatedAdProvider = MediatedAdProvider.factory(DisplayManager.fromValue(adData.optString("displaymanager")));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    protected void callImpBeacons() {
        callBeacon(dioImpBeacon());
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public void toggleSound(boolean makeOn) {}

    public boolean isRewarded() {
        return false;
    }
}
