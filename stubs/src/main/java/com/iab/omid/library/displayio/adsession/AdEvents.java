// Stand-in for the Open Measurement SDK (not served by any registry): only the members the OM wrapper calls.
package com.iab.omid.library.displayio.adsession;

import com.iab.omid.library.displayio.adsession.media.VastProperties;

// Counts the events sent for a session; never throws.
public final class AdEvents {

    public final AdSession adSession;
    public int impressions;
    public int loads;
    public VastProperties vastProperties;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        impressions++;
    }

    public void loaded(VastProperties vastProperties) {
        loads++;
        this.vastProperties = vastProperties;
    }
}
