/*
 * Turns an OpenRTB bid response into a video ad description for the listener passed to parseVideo.
 * parseVideo takes the first bid's adm, parses it as VAST XML and hands the root to
 * parseAdElement, which adds impressions, click and event trackers, a chosen MP4 file and a
 * verification script to instance fields. fetchNewVastData then follows each VASTAdTagURI on a new
 * thread and sends every fetched document down the same path until no new URI remains.
 * onFetchCompleted then builds one JSON result from everything gathered. Success is posted to the
 * main looper, while failures are reported on whichever thread meets them.
 */
package com.calsavex.ads.ads.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An instance keeps its state across one parse, wrapper levels included; nothing clears the
 * fields, so a second parseVideo on the same instance adds to the first one's data.
 */
public class VastHelper {
    private static final String LOG_TAG = "VastHelper";
    public static final String FAILED_TO_PARSE_VAST = "Failed to parse VAST";

    /**
     * Stays 0 until a Duration parses to at least one whole second; the first level that manages
     * this fixes it for all later levels, and while it is 0 no video can be chosen.
     */
    private int videoDuration = 0;
    /**
     * The first ClickThrough found along the wrapper chain wins; later levels don't replace it.
     */
    private String clickThroughUrl;
    private String requestId;
    /**
     * Overwritten by every parsed document, so it is null once a document has no VASTAdTagURI, and
     * that ends the wrapper chain.
     */
    private String vastTagUrl;
    private List<String> impressionUrls = new ArrayList<>();
    private List<String> clickTrackingUrls = new ArrayList<>();
    /**
     * Event name to tracking URLs, appended to across wrapper levels.
     */
    private HashMap<String, List<String>> trackingEvents = new HashMap<>();
    /**
     * URLs already fetched, so a wrapper chain that points back to an earlier URL stops instead of
     * looping.
     */
    private Set<String> fetchedTagUrls = new HashSet<>();
    private JSONArray videos = new JSONArray();
    private JSONArray verificationScripts = new JSONArray();
    /**
     * First bid of the response; onFetchCompleted reads price, size and ids from it.
     */
    private JSONObject bid;
    /**
     * Set in parseVideo; every later step, on any thread, reports through it.
     */
    private ORTBParser.OnParseCompletionListener listener;
    private ORTBMacrosHelper macrosHelper;

    public VastHelper(ORTBMacrosHelper ortbMacrosHelper) {
        macrosHelper = ortbMacrosHelper;
    }

    /**
     * Attribute strings of one MediaFile element, kept unparsed; bitrate is parsed only during
     * selection.
     */
    private static class MediaFileInfo {
        String url, delivery, bitrate, width, height, type;

        public MediaFileInfo(String url, String delivery, String bitrate, String width, String height, String type) {
            this.url = url;
            this.delivery = delivery;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.type = type;
        }

        /**
         * Picks the video/mp4 file with the highest bitrate in 200..20000 whose duration * bitrate
         * / 8 is at most 15360. It returns null when nothing qualifies, the list is empty or
         * duration is 0. For a 30-second ad, bitrate 4000 gives 15000 and is kept, while 5000
         * gives 18750 and is skipped. On a tie the earlier file stays, since only a strictly
         * higher bitrate replaces the choice.
         */
        public static MediaFileInfo selectBestVideo(ArrayList<MediaFileInfo> videoMediaFiles, int duration) {
            if (videoMediaFiles.isEmpty() || duration == 0) {
                return null;
            }

            MediaFileInfo selected = null;
            int selectedBitrate = 0;
            for (MediaFileInfo video : videoMediaFiles) {
                if (!video.type.equals("video/mp4")) {
                    continue;
                }

                int videoBitrate = 0;
                try {
                    // A non-numeric bitrate lands in the catch and skips the file.
                    videoBitrate = duration * Integer.parseInt(video.bitrate) / 8;
                } catch (Exception e) {
                    continue;
                }

                if (videoBitrate > 15360) {
                    continue;
                }

                try {
                    int bitrate = Integer.parseInt(video.bitrate);
                    if (bitrate > selectedBitrate && bitrate >= 200 && bitrate <= 20000) {
                        selectedBitrate = bitrate;
                        selected = video;
                    }
                } catch (Exception e) { }
            }
            return selected;
        }
    }

    /**
     * Entry for the bid's own VAST; unparsable XML fails the listener at once and no wrapper is
     * fetched.
     */
    private void parseAdm(String adm) {
        Element vastElement = parseXml(adm);

        if (vastElement == null) {
            Log.e(LOG_TAG, FAILED_TO_PARSE_VAST);
            listener.onParseFailed();
            return;
        }

        parseAdElement(vastElement);
        fetchNewVastData();
    }

    /**
     * Stores the response id in requestId, then returns the first bid of the first seatbid. A
     * missing key, a wrong type or an empty array ends in null, and requestId may already be set
     * by then.
     */
    private JSONObject parseBid(String bidResponse) {
        try {
            JSONObject responseJson = new JSONObject(bidResponse);
            requestId = responseJson.optString("id", "");
            JSONArray seats = (JSONArray) responseJson.get("seatbid");
            JSONObject firstSeat = (JSONObject) seats.get(0);
            JSONArray bids = (JSONArray) firstSeat.get("bid");

            return (JSONObject) bids.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds one VAST document's data to the shared fields. Lists and trackers grow at every wrapper
     * level, while clickThroughUrl and videoDuration keep the first value found. Searches cover
     * all descendants, so tags from every Ad in the document are collected.
     */
    private void parseAdElement(Element adElement) {
        vastTagUrl = getFirstTagValue("VASTAdTagURI", adElement);

        if (clickThroughUrl == null) {
            clickThroughUrl = getFirstTagValue("ClickThrough", adElement);
        }

        if (videoDuration == 0) {
            String durationString = getFirstTagValue("Duration", adElement);
            if (durationString != null) {
                try {
                    // Hours, minutes and seconds are combined, so "00:01:30" gives 90. This runs
                    // before buildVideo because selectBestVideo returns null while videoDuration
                    // is 0.
                    double seconds = 0;
                    for (String part : durationString.trim().split(":")) {
                        seconds = seconds * 60 + Double.parseDouble(part);
                    }
                    videoDuration = (int) seconds;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to get video duration");
                }
            }
        }

        impressionUrls.addAll(getTagValues("Impression", adElement));
        clickTrackingUrls.addAll(getTagValues("ClickTracking", adElement));
        // The first document's map is taken as is; later ones are merged per event name by
        // appending, so a start tracker from a wrapper and one from the inline ad both end up in
        // the start list.
        if (trackingEvents.isEmpty()) {
            trackingEvents = parseTrackingEvents(adElement);
        } else {
            HashMap<String, List<String>> newEvents = parseTrackingEvents(adElement);
            for (String key : newEvents.keySet()) {
                List<String> values = newEvents.get(key);
                if (trackingEvents.containsKey(key)) {
                    trackingEvents.get(key).addAll(values);
                } else {
                    trackingEvents.put(key, values);
                }
            }
        }

        // A level with no usable MP4 adds nothing here; onFetchCompleted fails only when no level
        // added a video.
        JSONObject video = buildVideo(adElement);
        if (video != null) {
            videos.put(video);
        }

        JSONObject verification = buildVerification(adElement);

        if (verification != null) {
            verificationScripts.put(verification);
        }
    }

    /**
     * Returns the root element, or null on any parse error, null input included.
     */
    private Element parseXml(String xmlString) {
        try {
            InputSource src = new InputSource(new StringReader(xmlString));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of untrusted VAST documents where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignore) { }
            Document doc = factory.newDocumentBuilder().parse(src);

            return doc.getDocumentElement();
        } catch (Exception e) {
            Log.e(LOG_TAG, FAILED_TO_PARSE_VAST);

            return null;
        }
    }

    /**
     * Reads the attribute of the first descendant with that tag only; a missing tag gives null,
     * and so does a missing attribute, through the caught exception.
     */
    private String getAttributeValue(String tagName, String attributeName, Element element) {
        NodeList tag = element.getElementsByTagName(tagName);

        if (tag != null && tag.getLength() > 0) {
            try {
                Node attr = tag.item(0).getAttributes().getNamedItem(attributeName);
                return attr.getNodeValue();
            } catch (Exception ignore) { }
        }

        return null;
    }

    /**
     * First value left after getTagValues drops blanks, or null if none.
     */
    private String getFirstTagValue(String tagName, Element element) {
        List<String> tagValuesArray = getTagValues(tagName, element);
        if (!tagValuesArray.isEmpty()) {
            return tagValuesArray.get(0);
        }

        return null;
    }

    /**
     * Collects the node values of the direct children of every descendant with that tag, in
     * document order. Text and CDATA children give their content, while child elements give null
     * and are dropped below along with blank strings. Kept values are not trimmed, so whitespace
     * around a URL inside the tag stays.
     */
    private List<String> getTagValues(String tagName, Element element) {
        List<String> values = new ArrayList<>();
        NodeList urlTags = element.getElementsByTagName(tagName);

        if (urlTags != null && urlTags.getLength() > 0) {
            for (int i = 0; i < urlTags.getLength(); i++) {
                NodeList urlTagChildren = urlTags.item(i).getChildNodes();

                if (urlTagChildren != null && urlTagChildren.getLength() > 0) {
                    for (int l = 0; l < urlTagChildren.getLength(); l++) {
                        values.add(urlTagChildren.item(l).getNodeValue());
                    }
                }
            }
        }

        for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); ) {
            String value = iterator.next();
            if (value == null || value.trim().isEmpty()) {
                iterator.remove();
            }
        }

        return values;
    }

    /**
     * Each of the three parts comes from the first match of its own tag, searched separately, and
     * all three must be present; otherwise this document adds no script.
     */
    private JSONObject buildVerification(Element adElement) {
        String vendorKey = getAttributeValue("Verification", "vendor", adElement);
        String scriptUrl = getFirstTagValue("JavaScriptResource", adElement);
        String params = getFirstTagValue("VerificationParameters", adElement);
        if (vendorKey == null || scriptUrl == null || params == null) {
            return null;
        }

        try {
            JSONObject verificationJson = new JSONObject();
            verificationJson.put("vendorKey", vendorKey);
            verificationJson.put("url", scriptUrl);
            verificationJson.put("params", params);

            return verificationJson;
        } catch (JSONException ignore) {
            Log.i(LOG_TAG, "Failed to get Verifications Script");
            return null;
        }
    }

    /**
     * Gathers every MediaFile with a non-blank URL and all five attributes delivery, bitrate,
     * width, height and type, then lets selectBestVideo pick one. The result keeps each attribute
     * as its trimmed string.
     */
    private JSONObject buildVideo(Element adElement) {
        ArrayList<MediaFileInfo> videoMediaFiles = new ArrayList<>();

        NodeList mediaTags = adElement.getElementsByTagName("MediaFile");
        if (mediaTags != null && mediaTags.getLength() > 0) {
            for (int i = 0; i < mediaTags.getLength(); i++) {
                NodeList mediaTagChildren = mediaTags.item(i).getChildNodes();
                String url = "";
                if (mediaTagChildren != null && mediaTagChildren.getLength() > 0) {
                    // The URL is the first child whose trimmed value isn't empty, such as a CDATA
                    // section between whitespace text nodes.
                    for (int l = 0; l < mediaTagChildren.getLength(); l++) {
                        url = mediaTagChildren.item(l).getNodeValue().trim();
                        if (!url.isEmpty()) {
                            break;
                        }
                    }
                }

                if (url.isEmpty()) {
                    continue;
                }

                // A missing attribute throws in this block and drops only that file.
                try {
                    String delivery = mediaTags.item(i).getAttributes().getNamedItem("delivery").getNodeValue().trim();
                    String bitRate = mediaTags.item(i).getAttributes().getNamedItem("bitrate").getNodeValue().trim();
                    String width = mediaTags.item(i).getAttributes().getNamedItem("width").getNodeValue().trim();
                    String height = mediaTags.item(i).getAttributes().getNamedItem("height").getNodeValue().trim();
                    String type = mediaTags.item(i).getAttributes().getNamedItem("type").getNodeValue().trim();

                    videoMediaFiles.add(new MediaFileInfo(url, delivery, bitRate, width, height, type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Gives null until a duration is known, so a document read before any Duration is found
        // contributes no video.
        MediaFileInfo selected = MediaFileInfo.selectBestVideo(videoMediaFiles, videoDuration);

        if (selected == null) {
            return null;
        }

        try {
            JSONObject video = new JSONObject();
            video.put("url", selected.url);
            video.put("delivery", selected.delivery);
            video.put("bitrate", selected.bitrate);
            video.put("width", selected.width);
            video.put("height", selected.height);
            video.put("type", selected.type);

            return video;
        } catch (Exception e) {
            Log.i(LOG_TAG, FAILED_TO_PARSE_VAST);

            return null;
        }
    }

    /**
     * Maps each Tracking element's event attribute to its non-blank, untrimmed child values.
     * Within one document a later Tracking with the same event replaces the earlier entry, unlike
     * the appending merge across documents in parseAdElement. Entries with an empty event name or
     * no non-blank URL are left out.
     */
    private static HashMap<String, List<String>> parseTrackingEvents(Element element) {
        HashMap<String, List<String>> events = new HashMap<>();

        NodeList trackingTags = element.getElementsByTagName("Tracking");
        for (int i = 0; i < trackingTags.getLength(); i++) {
            String eventName = trackingTags.item(i).getAttributes().getNamedItem("event").getNodeValue();
            List<String> urls = new ArrayList<>();
            NodeList trackingTagChildren = trackingTags.item(i).getChildNodes();
            for (int l = 0; l < trackingTagChildren.getLength(); l++) {
                String url = trackingTagChildren.item(l).getNodeValue();
                if (!url.trim().isEmpty()) {
                    urls.add(trackingTagChildren.item(l).getNodeValue());
                }
            }

            if (eventName != null && !eventName.isEmpty() && !urls.isEmpty()) {
                events.put(eventName, urls);
            }
        }

        return events;
    }

    /**
     * Blocking GET that returns the whole body, or null on any failure, including an HTTP error
     * status that makes getInputStream throw.
     */
    public static String makeCall(String reqUrl) {
        try {
            StringBuilder response = new StringBuilder();
            URL url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Lines keep their line breaks.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append('\n');
                }
            }

            return response.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load Vast Tag");
            return null;
        }
    }

    /**
     * Entry point. Macros are injected into the whole response before it is parsed, so the adm and
     * every field later read from the bid already hold the substituted values. A missing bid or an
     * empty adm fails at once; otherwise the result reaches the listener, possibly after wrapper
     * fetches on other threads.
     */
    public void parseVideo(String apiAnswer, ORTBParser.OnParseCompletionListener completionListener) {
        listener = completionListener;
        apiAnswer = macrosHelper.injectMacros(apiAnswer);

        try {
            bid = parseBid(apiAnswer);
            if (bid == null || bid.optString("adm", "").isEmpty()) {
                completionListener.onParseFailed();
                return;
            }

            parseAdm(bid.optString("adm"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse VAST");
            completionListener.onParseFailed();
        }
    }

    /**
     * Set.add returns false for a URL fetched before, so one call both marks the URL and detects a
     * repeat.
     */
    public void fetchNewVastData() {
        if (vastTagUrl == null || !fetchedTagUrls.add(vastTagUrl)) {
            onFetchCompleted();
            return;
        }

        // Each wrapper level is fetched on its own new thread and then recurses. The chain ends
        // when a fetched document has no VASTAdTagURI or repeats an earlier one.
        new Thread(() -> {
            try {
                String response = makeCall(vastTagUrl);
                // The fetched document goes through the same macro injection as the bid response
                // did.
                response = macrosHelper.injectMacros(response);
                Element vastElement = parseXml(response);
                if (vastElement == null) {
                    listener.onParseFailed();
                    return;
                }

                parseAdElement(vastElement);
                fetchNewVastData();

            } catch (Exception e) {
                e.printStackTrace();
                listener.onParseFailed();
            }
        }).start();
    }

    /**
     * Runs once the chain ends, on the caller's thread or on the last worker. With no video from
     * any level it fails; otherwise the result holds requestId, an ad made of data plus subtype
     * videoVast, and an empty offering object.
     */
    public void onFetchCompleted() {
        if (videos.length() == 0) {
            listener.onParseFailed();
            return;
        }

        final JSONObject result = new JSONObject();
        JSONObject ad = new JSONObject();
        final JSONObject data = new JSONObject();

        try {
            // A missing price, w, h, crid or cid falls back to 0 or an empty string instead of
            // failing.
            double ecpm = bid.optDouble("price", 0);
            int width = bid.optInt("w", 0);
            int height = bid.optInt("h", 0);
            String crid = bid.optString("crid", "");
            String cid = bid.optString("cid", "");
            JSONArray adomain = bid.optJSONArray("adomain");

            data.put("ecpm", ecpm);
            data.put("w", width);
            data.put("h", height);
            data.put("duration", videoDuration);
            data.put("cid", cid);
            data.put("crid", crid);
            data.put("verificationScripts", verificationScripts);
            data.put("videos", videos);
            data.put("clickTracking", new JSONArray(clickTrackingUrls));
            data.put("clickUrl", clickThroughUrl != null ? clickThroughUrl : "");
            data.put("impressions", new JSONArray(impressionUrls));
            data.put("trackingEvents", new JSONObject(trackingEvents));
            data.put("watermark", false);
            if (adomain != null) {
                data.put("adomain", adomain);
                String domain = adomain.length() > 0 ? String.valueOf(adomain.get(0)) : "";
                if (!domain.isEmpty()) {
                    String advertiserClickUrl = "https://" + domain;
                    data.put("advertiserClickUrl", advertiserClickUrl);
                    data.put("clickUrl", advertiserClickUrl);
                    int index = domain.indexOf(".");
                    if (index != -1) {
                        data.put("advertiserName", domain.substring(0, index));
                    }
                }
            }
        } catch (Exception e) {
            listener.onParseFailed();
            return;
        }

        try {
            // A missing ext or dio makes optJSONObject return null, so the next call throws and
            // cptr and key are left out, while the result still goes ahead.
            JSONObject ext = bid.optJSONObject("ext").optJSONObject("dio");
            int timeout = ext.optInt("cptr", 0);
            String trackingKey = ext.optString("key", "");
            data.put("cptr", timeout);
            data.put("key", trackingKey);
        } catch (Exception e) {
            Log.i(LOG_TAG, "No extra params in response");
        }

        try {
            ad.put("data", data);
            ad.put("subtype", "videoVast");

            result.put("requestId", requestId);
            result.put("ad", ad);
            result.put("offering", new JSONObject());

            // Success is delivered on the main thread, whichever thread built the result.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onParseSuccess(result);
                }
            });
        } catch (Exception e) {
            listener.onParseFailed();
        }
    }
}
