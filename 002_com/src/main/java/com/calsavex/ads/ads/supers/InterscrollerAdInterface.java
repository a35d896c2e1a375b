/*
 * Contract for an interscroller ad: render it with a context, check whether it is ready, then get
 * its view, resize it, and read its header layout, viewability measurer, reveal mode and maximum
 * acceleration.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

public interface InterscrollerAdInterface {
    void render(Context context) throws DioSdkInternalException;

    boolean hasBeenRendered();

    boolean isReadyToPlay(Context context);

    View getView() throws AdViewException;

    void adjustLayoutSize(int size, boolean withAnimation);

    RelativeLayout getHeaderLayout();

    ViewabilityMeasurer getViewablityMeasurer();

    boolean isReveal();

    int getMaxAcceleration();
}
