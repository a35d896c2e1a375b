/*
 * Shows a single image end card, wrapped in a link. The constructor reads the image URL, and
 * accepts the click URL and click-tracking URL only when they start with "https". It then builds
 * the view through the base class. Tapping the image triggers a navigation, which the base class's
 * web client turns into a tracking beacon and a listener callback.
 */
package com.calsavex.ads.ads.companion;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class StaticEndCard extends EndCard {

    private final String staticResource;
    private String clickUrl;

    protected StaticEndCard(@NonNull JSONObject endCard) {
        super(endCard);

        // When created through createEndCard, this value already starts with "https".
        staticResource = endCard.optString("StaticResource");

        String srcClickUrl;
        if ((srcClickUrl = endCard.optString("clickUrl")).startsWith("https")) {
            // Without an "https" value, clickUrl stays null and the link href becomes the text
            // "null".
            clickUrl = srcClickUrl;
        }

        String srcClickTracking;
        if ((srcClickTracking = endCard.optString("clickTracking")).startsWith("https")) {
            // Otherwise the inherited clickTrackingUrl keeps its default of null.
            clickTrackingUrl = srcClickTracking;
        }
        // Must come after the field assignments, because createView calls createMarkup, which
        // reads them.
        this.createView();
    }

    @Override
    protected String createMarkup() {
        // Centres the image on a black page and scales it to fit with its aspect ratio kept
        // (object-fit contain).
        String html = "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>Advertisement Endcard</title>\n" +
                "    <style>\n" +
                "        body, html {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            height: 100%;\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "        body {\n" +
                "            display: flex;\n" +
                "            justify-content: center;\n" +
                "            align-items: center;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "        img {\n" +
                "            max-width: 100%;\n" +
                "            max-height: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<a href=\"" + encodeAttribute(clickUrl) + "\">\n" +
                "<img src=\"" + encodeAttribute(staticResource) + "\">\n" +
                "</a>\n" +
                "</body>\n" +
                "</html>\n";

        return html;
    }

    /**
     * String.valueOf turns null into "null". htmlEncode escapes quotes, angle brackets and
     * ampersands so the value stays inside the double-quoted attribute.
     */
    private static String encodeAttribute(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
