/*
 * Describes one media file of an ad and picks which file to play. convertMediaData builds an
 * instance from JSON, keeping every attribute as a string, and chooseMedia selects one entry from
 * a list using the ad duration. Width and height are parsed to int only when read, and
 * isStreamType relies on isValid, which needs a non-null mediaUrl.
 */
package com.calsavex.ads.ads.models;

import java.util.ArrayList;

import org.json.JSONObject;

public class MediaData {

    private final String mediaUrl;
    private final String delivery;
    private final String bitrate;
    private final String width;
    private final String height;
    private final String type;

    public MediaData(String mediaUrl, String delivery, String bitrate, String width, String height, String type) {
        this.mediaUrl = mediaUrl;
        this.delivery = delivery;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    /**
     * optString gives an empty string for a missing key, so a missing mediaUrl becomes "" and
     * makes isValid false rather than leaving the field null.
     */
    public static MediaData convertMediaData(JSONObject media) {
        return new MediaData(
                media.optString("mediaUrl"),
                media.optString("delivery"),
                media.optString("bitrate"),
                media.optString("width"),
                media.optString("height"),
                media.optString("type")
        );
    }

    /**
     * Returns null for an empty list or a zero duration. A single entry is returned as is, without
     * any checks. Otherwise the first entry that is streaming or audio is returned at once, and
     * failing that, the mp4 entry with the highest bitrate between 200 and 20000 whose estimated
     * size stays within 15360.
     */
    public static MediaData chooseMedia(ArrayList<MediaData> mediaData, int duration) {
        if (!mediaData.isEmpty() && duration != 0) {
            if (mediaData.size() == 1) {
                return mediaData.get(0);
            } else {
                int maxBitRate = 0;
                MediaData maxMediaData = null;
                for (MediaData data : mediaData) {
                    if (data.type != null && data.mediaUrl != null) {
                        if (data.isStreamType() || isAudioType(data.type)) {
                            return data;
                        } else if (data.type.equals("video/mp4")) {
                            int bitrate;
                            int size;
                            try {
                                bitrate = Integer.parseInt(data.bitrate);
                                // Worked example: duration 60 with bitrate 2000 gives 60 * 2000 /
                                // 8 = 15000, which passes the 15360 limit; bitrate 2100 gives
                                // 15750 and is rejected.
                                size = (duration * bitrate) / 8;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A missing or non-numeric bitrate makes parseInt throw, so that
                                // entry is skipped.
                                continue;
                            }
                            // The strict greater-than keeps the earlier entry when two candidates
                            // share the same bitrate.
                            if (size <= 15360 && bitrate > maxBitRate && bitrate >= 200 && bitrate <= 20000) {
                                maxBitRate = bitrate;
                                maxMediaData = data;
                            }

                        }
                    }
                }
                // Stays null when no entry was streaming, audio or a qualifying mp4.
                return maxMediaData;
            }
        }

        return null;
    }

    private static boolean isAudioType(String type) {
        return type.equals("audio/mpeg") ||
                type.equals("audio/ogg") ||
                type.equals("audio/mp4") ||
                type.equals("audio/aac") ||
                type.equals("audio/webm") ||
                type.equals("audio/vnd.wav");
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * A missing or non-numeric width yields 0 instead of an exception.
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

    public boolean isStreamType() {
        return (this.isValid() && "streaming".equals(delivery));
    }

    public boolean isValid() {
        // A null mediaUrl makes this throw a NullPointerException, which also affects
        // isStreamType.
        return !mediaUrl.isEmpty();
    }
}
