// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {

    public NativeAdLayout(Context context) {
        super(context);
    }
}
