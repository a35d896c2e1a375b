// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    // Nothing to set up in the stand-in.
    public static void initialize(Context context) {
    }
}
