// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedAd {

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras,
                                                     Map<String, String> serverExtras);

    protected abstract void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras,
                                                   Map<String, String> serverExtras);

    protected abstract String getAdNetworkId();

    protected abstract void onInvalidate();

    protected abstract boolean isReady();

    protected abstract void show();
}
