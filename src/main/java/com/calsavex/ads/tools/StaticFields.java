/*
 * String constants: field names read from an OpenRTB response and its ext.dio object, keys of the
 * ad data that ORTBParser writes, media type and VAST resource names, a default button location,
 * and error messages.
 */
package com.calsavex.ads.tools;

public final class StaticFields {

    /**
     * URL scheme names, lowercase and without "://".
     */
    public static final String HTTPS = "https";
    public static final String HTTP = "http";
    /**
     * Read from the response root and copied into the ad data under REQUEST_ID.
     */
    public static final String ID = "id";
    /**
     * Output key for the HTML markup, filled from the bid's adm.
     */
    public static final String MARKUP = "markup";
    public static final String AD_UNIT_TYPE = "adUnitType";
    /**
     * Output key whose value HTML marks a display ad.
     */
    public static final String SUBTYPE = "subtype";
    public static final String HTML = "html";
    public static final String VIDEO = "video";
    /**
     * Response keys: SEATBID and BID are the arrays walked to reach the first bid.
     */
    public static final String SEATBID = "seatbid";
    public static final String BID = "bid";
    public static final String EXP = "exp";
    /**
     * Holds the ad markup, which is either VAST or HTML; an empty value is a parse error.
     */
    public static final String ADM = "adm";
    public static final String PRICE = "price";
    public static final String EXT = "ext";
    public static final String DIO = "dio";
    public static final String REQUEST_ID = "requestId";
    public static final String PLACEMENT_ID = "placementId";
    /**
     * ECPM, WIDTH and HEIGHT are output keys filled from the bid's PRICE, W and H.
     */
    public static final String ECPM = "ecpm";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String W = "w";
    public static final String H = "h";
    public static final String CID = "cid";
    public static final String CRID = "crid";
    public static final String ADOMAIN = "adomain";
    /**
     * This and the following ext.dio names are read from ext.dio and written to the ad data under
     * the same key.
     */
    public static final String AUCTION_ID = "auctionID";
    public static final String DEFAULT_MUTE = "defaultMute";
    public static final String DWELL_TIME = "dwellTime";
    public static final String CPTR = "cptr";
    public static final String IMP_TRACKING_IN_VIEW = "impTrackingInView";
    public static final String SKIPPABLE_IN = "skippableIn";
    public static final String REWARDED = "rewarded";
    public static final String HEADLINE = "headline";
    public static final String X_BUTTON_COUNTDOWN = "xButtonCountdown";
    public static final String X_BUTTON_CLICK_AREA_SIZE = "xButtonClickAreaSize";
    public static final String X_BUTTON_LOCATION = "xButtonLocation";
    public static final String X_BUTTON_CONTOUR_HIDE = "xButtonContourHide";
    public static final String X_BUTTON_TRANSPARENCY = "xButtonTransparency";
    /**
     * Fallback value for X_BUTTON_LOCATION when ext.dio omits it.
     */
    public static final String X_BUTTON_DEFAULT_LOCATION = "top_left";
    public static final String SCALE_WEBVIEW_TO_AD = "scaleWebviewToAd";
    public static final String CTA_HIDE = "ctaHide";
    public static final String CTA_TEXT = "ctaText";
    public static final String AD_LABEL_HIDE = "adLabelHide";
    public static final String AD_LABEL_TEXT = "adLabelText";
    public static final String ADVERTISER_HIDE = "advertiserHide";
    public static final String OMID_START = "omidStart";
    public static final String OMID_IMP = "omidImp";
    /**
     * DISPLAY_MANAGER, MTYPE and TAG_ID are all lowercase, unlike the other camel-case ext.dio
     * names.
     */
    public static final String DISPLAY_MANAGER = "displaymanager";
    public static final String MTYPE = "mtype";
    public static final String TAG_ID = "tagid";
    public static final String ALLOW_PLAYBACK_WHEN_OUT_OF_VIEW = "allowPlaybackWhenOutOfView";
    /**
     * Keys for video ad data: duration, verification scripts, media, click and impression
     * tracking.
     */
    public static final String DURATION = "duration";
    public static final String VERIFICATION_SCRIPTS = "verificationScripts";
    public static final String MEDIA_DATA = "mediaData";
    public static final String CLICK_TRACKING = "clickTracking";
    public static final String CLICK_URL = "clickUrl";
    public static final String IMPRESSIONS = "impressions";
    public static final String EVENT = "event";
    /**
     * Capitalised exactly as the Tracking and TrackingEvents elements are spelled in VAST XML.
     */
    public static final String TRACKING = "Tracking";
    public static final String TRACKING_EVENTS = "TrackingEvents";
    public static final String CREATIVE_VIEW_BEACONS = "creativeViewBeacons";
    public static final String ENDCARD = "endCard";
    public static final String MEDIA_URL = "mediaUrl";
    public static final String DELIVERY = "delivery";
    public static final String BITRATE = "bitrate";
    public static final String TYPE = "type";
    /**
     * Standard MIME type strings for one video and several audio media files.
     */
    public static final String MEDIA_TYPE_VIDEO_MP4 = "video/mp4";
    public static final String MEDIA_TYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String MEDIA_TYPE_AUDIO_OGG = "audio/ogg";
    public static final String MEDIA_TYPE_AUDIO_WEBM = "audio/webm";
    public static final String MEDIA_TYPE_AUDIO_VND_WAV = "audio/vnd.wav";
    public static final String MEDIA_TYPE_AUDIO_MP4 = "audio/mp4";
    public static final String MEDIA_TYPE_AUDIO_AAC = "audio/aac";
    /**
     * Delivery value for streamed rather than progressive media.
     */
    public static final String VIDEO_DELIVERY_STREAMING = "streaming";
    /**
     * VAST companion resource and click element names, with their capital letters.
     */
    public static final String RES_STATIC = "StaticResource";
    public static final String RES_HTML = "HTMLResource";
    public static final String RES_IFRAME = "IFrameResource";
    public static final String COMPANION_CLICK_THROUGH = "CompanionClickThrough";
    public static final String COMPANION_CLICK_TRACKING = "CompanionClickTracking";
    /**
     * Keys for a verification script entry: vendor key, script URL and parameters.
     */
    public static final String VENDOR_KEY = "vendorKey";
    public static final String URL = "url";
    public static final String PARAMS = "params";
    /**
     * Win and loss notice URL fields of a bid, copied as empty strings when absent.
     */
    public static final String NURL = "nurl";
    public static final String LURL = "lurl";

    // Error messages
    public static final String FAILED_TO_GET_BID = "Failed to get bid";
    /**
     * Used both when adm is missing and when it is empty.
     */
    public static final String FAILED_TO_GET_ADM = "Failed to get adm";
    public static final String WRONG_RESPONSE_DATA = "Wrong response data";
    public static final String FAILED_TO_PARSE_VAST = "Failed to parse VAST";
}
