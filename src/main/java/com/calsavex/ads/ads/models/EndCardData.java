/*
 * Holds an end card read from a JSON object: a required resource URL plus optional click and
 * click-tracking URLs. convertEndCardData is the parsing entry point and keeps each URL only when
 * it starts with "https". The Uri field is filled later through setUri, because the parser does
 * not set it.
 */
package com.calsavex.ads.ads.models;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class EndCardData {

    private final String resource;
    private String clickUrl;
    private String clickTrackingUrl;
    private Uri uri;

    public EndCardData(@NonNull String resource) {
        this.resource = resource;
    }

    @Nullable
    public static EndCardData convertEndCardData(@Nullable JSONObject endCard) {
        if (endCard == null)
            return null;

        String resource = endCard.optString("resource");
        if (!resource.startsWith("https")) return null;

        EndCardData endCardData = new EndCardData(resource);
        String clickUrl = endCard.optString("clickUrl");
        if (clickUrl.startsWith("https")) {
            endCardData.setClickUrl(clickUrl);
        }

        String clickTrackingUrl = endCard.optString("clickTracking");
        if (clickTrackingUrl.startsWith("https")) {
            endCardData.setClickTrackingUrl(clickTrackingUrl);
        }

        return endCardData;
    }

    public String getResource() {
        return resource;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
