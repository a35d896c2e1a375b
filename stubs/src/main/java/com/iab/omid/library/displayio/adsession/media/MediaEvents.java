// Stand-in for the Open Measurement SDK (not served by any registry): only the members the OM wrapper calls.
package com.iab.omid.library.displayio.adsession.media;

import com.iab.omid.library.displayio.adsession.AdSession;

import java.util.ArrayList;
import java.util.List;

// Appends each media event, with its arguments, to events; never throws.
public final class MediaEvents {

    public final AdSession adSession;
    public final List<String> events = new ArrayList<>();

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        events.add("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        events.add("firstQuartile");
    }

    public void midpoint() {
        events.add("midpoint");
    }

    public void thirdQuartile() {
        events.add("thirdQuartile");
    }

    public void complete() {
        events.add("complete");
    }

    public void pause() {
        events.add("pause");
    }

    public void resume() {
        events.add("resume");
    }

    public void skipped() {
        events.add("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        events.add("volumeChange " + mediaPlayerVolume);
    }

    public void adUserInteraction(InteractionType interactionType) {
        events.add("adUserInteraction " + interactionType);
    }
}
