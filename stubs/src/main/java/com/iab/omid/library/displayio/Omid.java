// Stand-in for the Open Measurement SDK (not served by any registry): only the members the OM wrapper calls.
package com.iab.omid.library.displayio;

import android.content.Context;

public final class Omid {

    private static boolean active;

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
