/*
 * Builds the state shared by media ads from their JSON description: media data, duration,
 * impression URLs, per-event tracking URL lists and an optional end card. The constructor fills
 * trackingEvents from the "TrackingEvents" object and then adds the impression list, so subclasses
 * can hand one map to their player. The prepared listener turns the player's preparation result
 * into the AdUnit preload broadcasts, and close also closes the end card.
 */
package com.calsavex.ads.ads.supers;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.companion.EndCard;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.models.MediaData;
import com.calsavex.ads.exceptions.DIOError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MediaAd extends AdUnit {
    protected ArrayList<String> impressions = new ArrayList<>();
    protected HashMap<String, ArrayList<String>> trackingEvents = new HashMap<>();
    protected final MediaData mediaData;
    protected final int mediaDuration;
    public EndCard endCard;

    /**
     * Subclasses pass this when preparing a player: a successful preparation becomes a preload
     * success and a preparation error becomes a preload error.
     */
    protected BaseMediaPlayer.OnMediaPlayerPreparedListener onMediaPlayerPreparedListener
            = new BaseMediaPlayer.OnMediaPlayerPreparedListener() {
        @Override
        public void onMediaPlayerPrepared() {
            MediaAd.this.broadcastPreloadSuccess();
        }

        @Override
        public void onMediaPlayerPreparedError(DIOError error) {
            MediaAd.this.broadcastPreloadError(error);
        }
    };

    public MediaAd(JSONObject adData) {
        super(adData);

        mediaData = MediaData.convertMediaData(adData.optJSONObject("mediaData"));
        mediaDuration = adData.optInt("duration");

        JSONArray impressionUrls = adData.optJSONArray("impressions");
        for (int i=0; impressionUrls != null && i<impressionUrls.length(); i++) {
            impressions.add(impressionUrls.optString(i));
        }

        JSONObject trackingEvents = adData.optJSONObject("TrackingEvents");
        parseTrackingEvents(trackingEvents);

        // This runs after parsing, so it overwrites any "impressionEvent" key from the JSON
        // tracking events. The stored list is the impressions field itself, so later additions to
        // that field also appear in the map.
        this.trackingEvents.put("impressionEvent", impressions);

        endCard = EndCard.createEndCard(adData.optJSONObject("endCard"));
    }

    private void parseTrackingEvents(JSONObject trackingEvents) {
        if (trackingEvents == null) {
            return;
        }

        Iterator<String> keys = trackingEvents.keys();

        while(keys.hasNext()) {
            String signalName = keys.next();

            try {
                JSONArray urls = (JSONArray) trackingEvents.get(signalName);
                ArrayList<String> urlsList = new ArrayList<>();
                for (int i=0; i<urls.length(); i++) {
                    String url = urls.optString(i);
                    if (url.startsWith("http")) {
                        urlsList.add(urls.optString(i));
                    }
                }
                if (! urlsList.isEmpty()) {
                    this.trackingEvents.put(signalName, urlsList);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An end card counts only if one was created and it produced a view.
     */
    protected boolean isEndCardAvailable() {
        return (endCard != null && endCard.getView() != null);
    }

    @Override
    public void close() {
        super.close();

        if (endCard != null) {
            endCard.close();
        }
    }
}
