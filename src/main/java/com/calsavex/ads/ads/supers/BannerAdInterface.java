/*
 * Contract for banner ad units exposing a width, height and view.
 */
package com.calsavex.ads.ads.supers;

import android.view.View;

import com.calsavex.ads.exceptions.AdViewException;

public interface BannerAdInterface {
    int getWidth();
    int getHeight();
    View getView() throws AdViewException;
}
