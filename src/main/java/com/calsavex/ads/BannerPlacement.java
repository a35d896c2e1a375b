/*
 * Banner placement: getBanner wraps an ad in a new BannerAdContainer, and loadBannerFromORTB
 * forwards data to newORTBRequest typed BANNER.
 */
package com.calsavex.ads;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.BannerAdContainer;

public class BannerPlacement extends Placement {

    public BannerPlacement(String placementId) {
        super(placementId);
    }

    /**
     * A new container is built on every call; the returned view is nullable, so callers must check
     * it.
     */
    @Nullable
    public View getBanner(Context context, String requestId) {
        return new BannerAdContainer(context, this, requestId).getContainedView();
    }

    public void loadBannerFromORTB(String data, OnORTBLoadListener listener) {
        newORTBRequest(data, AdUnitType.BANNER, listener);
    }
}
