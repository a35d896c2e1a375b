package com.calsavex.ads.ads.components;

import java.util.Arrays;
import java.util.Collection;

/**
 * Names of the tracking events whose SDK beacons carry in_view: the impression and the playback
 * progress events. User actions (click, pause, resume, skip) do not.
 */
class VideoEvents {
    static final Collection<String> IN_VIEW_EVENTS = Arrays.asList(
            "impressionEvent", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
}
