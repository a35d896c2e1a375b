// Stand-in for the MoPub SDK (not served by any registry): only the members the MoPub adapters call.
package com.mopub.common.privacy;

// No consent has been collected, so personal information may not be collected and whether GDPR
// applies is unknown (null).
public class PersonalInfoManager {

    public boolean canCollectPersonalInformation() {
        return false;
    }

    public Boolean gdprApplies() {
        return null;
    }
}
