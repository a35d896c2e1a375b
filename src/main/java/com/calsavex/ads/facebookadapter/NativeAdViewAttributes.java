package com.calsavex.ads.facebookadapter;

import android.graphics.Color;

/**
 * Shared colors, margins and default text used by the native ad views.
 */
public class NativeAdViewAttributes {
    public static final int DEFAULT_MARGIN = 10;
    /**
     * Integer division: 10 / 2 = 5, and an odd value would round down.
     */
    public static final int HALF_MARGIN = DEFAULT_MARGIN / 2;
    public static final int BODY_COLOR = Color.rgb(0xd9, 0xe8, 0xff);
    /**
     * Shared by the provider's banner attributes and the native views' button backgrounds.
     */
    public static final int BUTTON_COLOR = Color.rgb(0x42, 0x86, 0xf4);
    public static final int BUTTON_TEXT_COLOR = Color.WHITE;
    public static final String DEFAULT_BUTON_TEXT = "Learn More";
}
