// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.common;

public interface LifecycleListener {
}
