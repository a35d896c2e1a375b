// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members the adapter calls.
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {

    // The stand-in takes part in no bidding, so it has no token to give.
    public static String getBidderToken(Context context) {
        return "";
    }
}
