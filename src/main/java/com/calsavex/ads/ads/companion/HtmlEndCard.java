package com.calsavex.ads.ads.companion;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class HtmlEndCard extends EndCard {

    private final String htmlResource;

    /**
     * clickTrackingUrl is taken only when it starts with "https"; otherwise it stays null.
     */
    protected HtmlEndCard(@NonNull JSONObject endCard) {
        super(endCard);

        htmlResource = endCard.optString("HTMLResource");

        String srcClickTracking;
        if ((srcClickTracking = endCard.optString("clickTracking")).startsWith("https")) {
            clickTrackingUrl = srcClickTracking;
        }
        // Runs after the fields above are set, because createMarkup reads htmlResource.
        this.createView();
    }

    /**
     * The companion's markup is shown as it is; its own links are the clicks.
     */
    @Override
    protected String createMarkup() {
        return htmlResource;
    }
}
