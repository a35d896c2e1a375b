package com.calsavex.ads.tools;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

public class CustomTabsHelper {

    /**
     * True when an installed browser offers the Custom Tabs service.
     */
    public static boolean isCustomTabsSupported(Context context) {
        return CustomTabsClient.getPackageName(context, null) != null;
    }
}
