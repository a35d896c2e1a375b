/*
 * Contract an in-feed ad fulfils: its view and size, closing, and whether it is rewarded or a
 * headline.
 */
package com.calsavex.ads.ads.supers;

import android.view.View;

import com.calsavex.ads.exceptions.AdViewException;

public interface InfeedAdInterface {
    View getView() throws AdViewException;
    int getWidth();
    int getHeight();
    void close();
    boolean isRewarded();
    boolean isHeadline();
}
