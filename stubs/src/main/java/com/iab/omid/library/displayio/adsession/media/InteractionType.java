// Stand-in for the Open Measurement SDK (not served by any registry): only the members the OM wrapper calls.
package com.iab.omid.library.displayio.adsession.media;

public enum InteractionType {
    CLICK
}
