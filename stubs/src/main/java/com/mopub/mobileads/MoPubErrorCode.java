// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED, NETWORK_NO_FILL, ADAPTER_CONFIGURATION_ERROR, INTERNAL_ERROR
}
