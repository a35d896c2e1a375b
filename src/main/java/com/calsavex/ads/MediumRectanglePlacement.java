/*
 * Medium rectangle placement: getMediumRectangle wraps an ad in a new MediumRectangleAdContainer,
 * and loadMRECTFromORTB forwards data to newORTBRequest typed MEDIUMRECTANGLE.
 */
package com.calsavex.ads;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.MediumRectangleAdContainer;

public class MediumRectanglePlacement extends Placement {

    public MediumRectanglePlacement(String placementId) {
        super(placementId);
    }

    /**
     * Builds a new container per call and returns its view, which may be null.
     */
    @Nullable
    public View getMediumRectangle(Context context, String requestId) {
        return new MediumRectangleAdContainer(context, this, requestId).getContainedView();
    }

    public void loadMRECTFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.MEDIUMRECTANGLE, listener);
    }
}
