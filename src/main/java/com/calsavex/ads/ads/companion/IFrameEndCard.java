package com.calsavex.ads.ads.companion;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class IFrameEndCard extends EndCard {

    private final String iFrameResource;

    /**
     * clickTrackingUrl is taken only when it starts with "https"; otherwise it stays null.
     */
    protected IFrameEndCard(@NonNull JSONObject endCard) {
        super(endCard);

        iFrameResource = endCard.optString("IFrameResource");

        String srcClickTracking;
        if ((srcClickTracking = endCard.optString("clickTracking")).startsWith("https")) {
            clickTrackingUrl = srcClickTracking;
        }
        // Runs after the fields above are set, because createMarkup reads iFrameResource.
        this.createView();
    }

    /**
     * A page with one borderless iframe filling it, loading the companion's URL.
     */
    @Override
    protected String createMarkup() {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <style>\n" +
                "        body, html { margin: 0; padding: 0; height: 100%; width: 100%; background-color: black; }\n" +
                "        iframe { border: 0; height: 100%; width: 100%; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<iframe src=\"" + TextUtils.htmlEncode(iFrameResource) + "\"></iframe>\n" +
                "</body>\n" +
                "</html>\n";
    }
}
