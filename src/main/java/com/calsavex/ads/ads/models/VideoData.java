/*
 * Describes one video rendition parsed from JSON and keeps every field as the raw string, parsing
 * numbers only when asked. chooseVideo picks one rendition from a list by checking the mp4 type
 * and the numeric bitrate against the given duration.
 */
package com.calsavex.ads.ads.models;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoData {
    
    private final String videoUrl;
    private final String delivery;
    private final String bitrate;
    private final String width;
    private final String height;
    private final String type;

    public VideoData(String videoUrl, String delivery, String bitrate, String width, String height, String type) {
        this.videoUrl = videoUrl;
        this.delivery = delivery;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public static VideoData convertVideoData(JSONObject videoObject) {
        String videoUrl = videoObject.optString("videoUrl");
        String delivery = videoObject.optString("delivery");
        String bitrate = videoObject.optString("bitrate");
        String width = videoObject.optString("width");
        String height = videoObject.optString("height");
        String type = videoObject.optString("type");

        return new VideoData(videoUrl, delivery, bitrate, width, height, type);
    }

    /**
     * Returns null for an empty list or a zero duration. A single element is returned without
     * checking its type or bitrate. Otherwise it returns the accepted mp4 entry with the highest
     * bitrate, or null if no entry is accepted.
     */
    public static VideoData chooseVideo(ArrayList<VideoData> videoArray, int duration) {
        if(videoArray.isEmpty() || duration == 0) {
            return null;
        }

        if (videoArray.size() == 1)
            return videoArray.get(0);

        int bitrate = 0;
        int maxBitrate = 0;
        VideoData chosenVideo = null;

        for (VideoData currentVideoData : videoArray) {
            if (currentVideoData.type != null && currentVideoData.type.equals("video/mp4")) {
                try {
                    bitrate = Integer.parseInt(currentVideoData.bitrate);
                    // Accepts bitrates from 200 to 20000 whose integer product duration*bitrate/8
                    // stays within 15*1024. For example, duration 30 with bitrate 4000 gives 15000
                    // and passes, while bitrate 5000 gives 18750 and fails. A bitrate that fails
                    // to parse is caught below and that entry is skipped.
                    if (duration * bitrate / 8 <= 15 * 1024
                            && bitrate > maxBitrate
                            && bitrate >= 200
                            && bitrate <= 20000) {

                        maxBitrate = bitrate;
                        chosenVideo = currentVideoData;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return chosenVideo;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Width and height fall back to 0 when the stored string is empty or is not an integer.
     */
    public int getWidth() {
        try {
            return Integer.parseInt(width);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getHeight() {
        try {
            return Integer.parseInt(height);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getDelivery() {
        return delivery;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getType() {
        return type;
    }

    /**
     * Fields read through optString are empty rather than null when absent, so a missing videoUrl
     * makes the rendition invalid.
     */
    public boolean isValid() {
        return !videoUrl.isEmpty();
    }
}
