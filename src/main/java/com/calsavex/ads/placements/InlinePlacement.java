/*
 * Placement for the INLINE unit that delegates to one sub-placement per concrete inline type, each
 * sharing this placement's id and name. For a container, the loaded ad's unit type picks the
 * sub-placement, the request is added to it, and that sub-placement builds the container.
 */
package com.calsavex.ads.placements;

import android.util.Log;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.request.AdRequest;

import java.util.HashMap;

public class InlinePlacement extends Placement implements InlinePlacementInterface {

    /**
     * Filled once in the constructor with four entries; any other unit type maps to nothing.
     */
    protected final HashMap<AdUnitType, InlinePlacementInterface> subPlacements = new HashMap<>();

    public InlinePlacement(String id, String name) {
        super(id, name);
        this.type = AdUnitType.INLINE;
        initSubPlacements();
    }

    private void initSubPlacements(){
        subPlacements.put(AdUnitType.BANNER, new BannerPlacement(id, name));
        subPlacements.put(AdUnitType.INFEED, new InfeedPlacement(id, name));
        subPlacements.put(AdUnitType.MEDIUMRECTANGLE, new MediumRectanglePlacement(id, name));
        subPlacements.put(AdUnitType.INTERSCROLLER, new InterscrollerPlacement(id, name));
    }

    /**
     * Returns null for a type without an entry, since HashMap.get yields null and the cast keeps
     * it.
     */
    public Placement getSubPlacement(AdUnitType type){
        return (Placement) subPlacements.get(type);
    }

    @Override
    public InlineContainer getContainer(String adRequestId) {
        InlineContainer container = null;
        try {
            AdRequest adr = getAdRequestById(adRequestId);
            Ad ad = adr.getAd();
            InlinePlacementInterface placementContainer =  subPlacements.get(ad.getAdUnitType());
            if (placementContainer == null) throw new DioSdkException("Unsupported ad unit for placement id: " + id);
            ((Placement) placementContainer).addAdRequest(getAdRequestById(adRequestId));
            container = placementContainer.getContainer(adRequestId);
        } catch (Exception e) {
            Log.e("DIO_SDK", "Error: " + e.getMessage());
        }

        return container;
    }

    public void loadInlineFromORTB(String ortbResp, OnORTBLoadListener listener) {
        newORTBRequest(ortbResp, listener);
    }
}
