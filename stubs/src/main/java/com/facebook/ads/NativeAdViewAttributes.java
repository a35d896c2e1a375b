// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;

public class NativeAdViewAttributes {

    // The stand-in renders no styled view, so the colours are not kept.
    public NativeAdViewAttributes(Context context) {
    }

    public NativeAdViewAttributes setButtonColor(int buttonColor) {
        return this;
    }

    public NativeAdViewAttributes setButtonBorderColor(int buttonBorderColor) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int buttonTextColor) {
        return this;
    }
}
