/*
 * Holds a feed interstitial placement's header and footer text and background colors and builds
 * the container that shows its ads. Each color field starts at 0, and its getter treats 0 as unset
 * and returns the matching default.
 */
package com.calsavex.ads;

import android.content.Context;
import android.graphics.Color;

import com.calsavex.ads.containers.FeedInterstitialContainer;

/**
 * Ad placement type that receives feed content interstitial.
 *
 */
public class FeedInterstitialPlacement extends Placement {

    public static final int DEFAULT_HEADER_AND_FOOTER_COLOR = Color.WHITE;
    public static final int DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR = Color.parseColor("#202020");

    private int headerColor;
    private int headerBackgroundColor;
    private int footerBackgroundColor;
    private int footerColor;

    public FeedInterstitialPlacement(String placementId) {
        super(placementId);
    }

    /**
     * Each call makes a new container bound to this placement with the given request and position
     * ids.
     */
    public FeedInterstitialContainer getContainer(Context context, String requestId, int positionId) {
        return new FeedInterstitialContainer(context, this, requestId, positionId);
    }


    public int getHeaderBackgroundColor() {
        // A stored 0 yields the dark gray default, so setting 0 restores the default rather than
        // giving fully transparent black.
        return headerBackgroundColor == 0 ? DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR : headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getHeaderColor() {
        // This follows the same 0-means-unset rule as the background getter, with white as the
        // fallback.
        return headerColor == 0 ? DEFAULT_HEADER_AND_FOOTER_COLOR : headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public int getFooterBackgroundColor() {
        return footerBackgroundColor == 0 ? DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR : footerBackgroundColor;
    }

    public void setFooterBackgroundColor(int footerBackgroundColor) {
        this.footerBackgroundColor = footerBackgroundColor;
    }

    public int getFooterColor() {
        return footerColor == 0 ? DEFAULT_HEADER_AND_FOOTER_COLOR : footerColor;
    }

    public void setFooterColor(int footerColor) {
        this.footerColor = footerColor;
    }
}
