/*
 * Bundles a captured Bitmap with the container size, the ad size, optional page size and the
 * visible rectangle. The caller fills the object once through one of two constructors and reads it
 * back through getters. The getters return the same Bitmap and Rect objects that were passed in.
 */
package com.calsavex.ads.ads.models;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class ScreenCapture {

    private final Bitmap bitmap;
    private final int containerWidth;
    private final int containerHeight;
    private final int adWidth;
    private final int adHeight;
    /**
     * Not final because only the longer constructor assigns the page size; after the shorter
     * constructor both values stay 0.
     */
    private int pageWidth;
    private int pageHeight;
    private final Rect visibleRect;


    public ScreenCapture(Bitmap bitmap, int containerWidth, int containerHeight, int adWidth, int adHeight, Rect visibleRect) {
        this.bitmap = bitmap;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.visibleRect = visibleRect;
    }

    /**
     * Use this constructor when the page dimensions are known, otherwise getPageWidth and
     * getPageHeight report 0.
     */
    public ScreenCapture(Bitmap bitmap, int containerWidth, int containerHeight, int adWidth, int adHeight, int pageWidth, int pageHeight, Rect visibleRect) {
        this.bitmap = bitmap;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.visibleRect = visibleRect;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getContainerWidth() {
        return containerWidth;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public Rect getVisibleRect() {
        return visibleRect;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }
}
