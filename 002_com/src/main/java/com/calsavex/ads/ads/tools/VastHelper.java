/*
 * Resolves a VAST video bid into the same ad JSON shape as the html path, following wrapper
 * chains. parseVideo substitutes macros in the whole raw response, keeps the first bid and parses
 * its adm as XML. parseElement folds each VAST document into the instance fields, and
 * fetchNewVastData downloads the next VASTAdTagURI on a new thread, parses it and repeats until no
 * unvisited URL is left. onFetchCompleted turns the gathered state into {requestId, ad:{data,
 * subtype:"videoVast"}, offering} and posts success to the main looper; failures are reported on
 * whichever thread finds them. Fields accumulate and are never reset, so each instance serves one
 * response.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastHelper {

    private ORTBMacrosHelper macrosHelper;
    private ORTBParser.OnParseCompletionListener listener;
    /**
     * Set by extractBid from the response's top-level id.
     */
    private String requestId;
    /**
     * The first bid; its price, size, ids, adomain and ext are read only in onFetchCompleted.
     */
    private JSONObject bidJson;
    /**
     * Overwritten by every parsed document, so a document without VASTAdTagURI leaves null here
     * and ends the chain.
     */
    private String vastTagUrl;
    /**
     * 0 means not yet known; pickBestVideo refuses to choose while it stays 0.
     */
    private int duration = 0;
    /**
     * The first ClickThrough found wins, and since outer documents are parsed before inner ones, a
     * wrapper's value beats the inline ad's.
     */
    private String clickThroughUrl;
    /**
     * Appended from every document in the chain, outer first.
     */
    private List<String> impressionUrls = new ArrayList<>();
    private List<String> clickTrackingUrls = new ArrayList<>();
    /**
     * Event name to URL list, merged across all documents of the chain.
     */
    private HashMap<String, List<String>> trackingEvents = new HashMap<>();
    /**
     * At most one chosen media file per parsed document.
     */
    private JSONArray videos = new JSONArray();
    private JSONArray verificationScripts = new JSONArray();
    /**
     * Tag URLs already fetched; keeps a chain that points back to an earlier URL from looping.
     */
    private Set<String> visitedTagUrls = new HashSet<>();

    /**
     * The same macro helper is applied to the bid response and to every fetched wrapper document.
     */
    public VastHelper(ORTBMacrosHelper macrosHelper) {
        this.macrosHelper = macrosHelper;
    }

    /**
     * Returns seatbid[0].bid[0], or null when the JSON or its structure is wrong. requestId is set
     * before the structural lookups, so it is filled even when null is returned.
     */
    private JSONObject extractBid(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            this.requestId = jsonObject.optString("id","");
            JSONObject seatBid = (JSONObject)((JSONArray)jsonObject.get("seatbid")).get(0);
            return (JSONObject) ((JSONArray)seatBid.get("bid")).get(0);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Handles the first document: a parse failure reports onParseFailed at once; otherwise the
     * folded state moves on to wrapper fetching, which ends in onFetchCompleted or a failure.
     */
    private void parseVast(String adm){
        Element documentElement = parseDocument(adm);
        if(documentElement == null){
            Log.e("VastHelper", "Failed to parse VAST");
            listener.onParseFailed();
        }else{
            parseElement(documentElement);
            fetchNewVastData();
        }
    }

    /**
     * Folds one VAST document into the shared fields. Every lookup uses getElementsByTagName, so
     * matches come from anywhere under element, not just direct children.
     */
    private void parseElement(Element element){

        vastTagUrl = getFirstTagValue("VASTAdTagURI", element);

        if(clickThroughUrl == null){
            clickThroughUrl = getFirstTagValue("ClickThrough", element);
        }

        // For "00:01:30.500" the loop yields 0, then 1, then 1*60+30 = 90, the fraction dropped by
        // the int cast. Malformed text leaves duration at 0, so a later document may still supply
        // it.
        if(duration == 0) {
            String videoDurationStr = getFirstTagValue("Duration", element);
            if(videoDurationStr != null){
                try{
                    // Reads the HH:MM:SS(.mmm) Duration value as whole seconds
                    int seconds = 0;
                    for(String part : videoDurationStr.trim().split(":")){
                        seconds = seconds * 60 + (int) Double.parseDouble(part);
                    }
                    duration = seconds;
                }catch (Exception e){
                    Log.e("VastHelper", "Failed to get video duration");
                }
            }
        }

        // Values are kept untrimmed, and duplicates across documents are not removed.
        impressionUrls.addAll(getTagValues("Impression", element));
        clickTrackingUrls.addAll(getTagValues("ClickTracking", element));

        // The first non-empty map is stored as is; later documents append URLs to events already
        // known and add new events.
        if(trackingEvents.isEmpty()){
            trackingEvents = getTrackingEvents(element);
        }else{
            HashMap<String, List<String>> newEvents = getTrackingEvents(element);
            for(String key : newEvents.keySet()){
                List<String> value = newEvents.get(key);
                if(trackingEvents.containsKey(key)){
                    trackingEvents.get(key).addAll(value);
                }else{
                    trackingEvents.put(key, value);
                }
            }
        }

        // Must run after the duration step, because selection needs a non-zero duration; until
        // some document in the chain has supplied one, no video is chosen.
        JSONObject bestVideo = selectVideo(element);
        if(bestVideo != null){
            videos.put(bestVideo);
        }

        parseVerifications(element);

    }

    /**
     * Adds one {vendorKey, url, params} entry per Verification that has a non-blank vendor
     * attribute and a non-blank JavaScriptResource; all others are skipped. Only direct children
     * of a Verification are checked for the resource and parameters.
     */
    private void parseVerifications(Element element){
        NodeList verifications = element.getElementsByTagName("Verification");
        if(verifications == null || verifications.getLength() == 0){ return; }
        for(int i = 0; i < verifications.getLength(); i++){
            Node verification = verifications.item(i);
            String vendorKey = null;
            String javaScriptResource = null;
            String verificationParameters = null;

            // A Verification with no attributes or no usable vendor is skipped before its children
            // are read.
            NamedNodeMap verificationAttributes = verification.getAttributes();
            if(verificationAttributes.getLength() != 0 && (verificationAttributes.getNamedItem("vendor") != null
                    && verificationAttributes.getNamedItem("vendor").getNodeValue() != null
                    && !verificationAttributes.getNamedItem("vendor").getNodeValue().trim().isEmpty())){

                vendorKey = verificationAttributes.getNamedItem("vendor").getNodeValue().trim();

            }else{ continue;}

            NodeList childsNodes = verification.getChildNodes();

            if(childsNodes != null && childsNodes.getLength() > 0){
                for(int j = 0; j < childsNodes.getLength(); j++){
                    Node childNode = childsNodes.item(j);
                    String nodeName = childNode.getNodeName();
                    // An element's own node value is null, so the text normally comes from its
                    // child nodes. The last non-blank child wins, which picks a CDATA section over
                    // the whitespace text around it.
                    if(nodeName.equals("JavaScriptResource")){
                        if(childNode.getNodeValue() != null &&
                                !childNode.getNodeValue().trim().isEmpty()){
                            javaScriptResource = childNode.getNodeValue().trim();
                        }else{
                            NodeList childs = childNode.getChildNodes();
                            if(childs != null && childs.getLength() != 0){
                                for(int k = 0; k < childs.getLength(); k++){
                                    String nodeValue = childs.item(k).getNodeValue();
                                    if(nodeValue != null && !nodeValue.trim().isEmpty()){
                                        javaScriptResource = nodeValue.trim();
                                    }
                                }
                            }
                        }
                    }
                    if(nodeName.equals("VerificationParameters")){
                        if(childNode.getNodeValue() != null &&
                                !childNode.getNodeValue().trim().isEmpty()){
                            verificationParameters = childNode.getNodeValue().trim();
                        }else{
                            NodeList childs = childNode.getChildNodes();
                            if(childs != null && childs.getLength() != 0){
                                for(int k = 0; k < childs.getLength(); k++){
                                    String nodeValue = childs.item(k).getNodeValue();
                                    if(nodeValue != null && !nodeValue.trim().isEmpty()){
                                        verificationParameters = nodeValue.trim();
                                    }
                                }
                            }
                        }
                    }

                }
                // params may be null; Android's JSONObject.put removes a name mapped to null, so
                // such an entry has no params key.
                if(javaScriptResource != null){
                    try {
                        JSONObject verificationScript = new JSONObject();
                        verificationScript.put("vendorKey", vendorKey);
                        verificationScript.put("url", javaScriptResource);
                        verificationScript.put("params", verificationParameters);
                        this.verificationScripts.put(verificationScript);
                    } catch (JSONException e) {
                        Log.i("VastHelper","Failed to get Verifications Script");
                    }
                }
            }
        }
    }

    /**
     * Builds a candidate for each MediaFile with a non-blank URL and all five attributes delivery,
     * bitrate, width, height and type. A missing attribute makes getNamedItem return null and the
     * lookup throw, dropping that file. Returns the chosen file as JSON, or null.
     */
    private JSONObject selectVideo(Element element){
        ArrayList<VideoFile> videoFiles = new ArrayList<>();
        NodeList mediaFiles = element.getElementsByTagName("MediaFile");
        if(mediaFiles != null){
            if(mediaFiles.getLength() > 0){
                for (int i = 0; i < mediaFiles.getLength(); i++){
                    NodeList children = mediaFiles.item(i).getChildNodes();

                    String url = "";

                    if(children != null){
                        if(children.getLength() > 0){
                            for (int j = 0; j < children.getLength(); j++){
                                // The URL is the first child with non-blank text, trimmed.
                                String childValue = children.item(j).getNodeValue().trim();
                                if(!childValue.isEmpty()){
                                    url = childValue;
                                    break;
                                }
                            }
                        }
                    }

                    if(!url.isEmpty()){
                        try {
                            String delivery = mediaFiles.item(i).getAttributes().getNamedItem("delivery").getNodeValue().trim();
                            String bitrate = mediaFiles.item(i).getAttributes().getNamedItem("bitrate").getNodeValue().trim();
                            String width = mediaFiles.item(i).getAttributes().getNamedItem("width").getNodeValue().trim();
                            String height = mediaFiles.item(i).getAttributes().getNamedItem("height").getNodeValue().trim();
                            String type = mediaFiles.item(i).getAttributes().getNamedItem("type").getNodeValue().trim();

                            videoFiles.add(new VideoFile(url, delivery, bitrate, width, height, type));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Uses the duration gathered so far, which may come from an outer document.
        VideoFile bestVideo = VideoFile.pickBestVideo(videoFiles, this.duration);

        if(bestVideo != null){
            try {
                JSONObject videoJson = new JSONObject();
                videoJson.put("url", bestVideo.url);
                videoJson.put("delivery", bestVideo.delivery);
                videoJson.put("bitrate", bestVideo.bitrate);
                videoJson.put("width", bestVideo.width);
                videoJson.put("height", bestVideo.height);
                videoJson.put("type", bestVideo.type);
                return videoJson;
            } catch (Exception e) {
                Log.i("VastHelper", "Failed to parse VAST");
            }
        }

        return null;
    }

    private static class VideoFile{
        String url;
        String delivery;
        String bitrate;
        String width;
        String height;
        String type;

        public VideoFile(String url, String delivery, String bitrate, String width, String height, String type) {
            this.url = url;
            this.delivery = delivery;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.type = type;
        }

        // Picks the mp4 file with the highest bitrate in range whose estimated size stays within the limit
        public static VideoFile pickBestVideo(ArrayList<VideoFile> videos, int videoDuration){
            // Nothing is chosen without a duration, since the size estimate needs it.
            if(videos.isEmpty() || videoDuration == 0){
                return null;
            }

            VideoFile bestVideo = null;
            int videoOptimalBitrate = 0;

            for (VideoFile video : videos){
                if(video.type.equals("video/mp4")){
                    try {
                        int bitrate = Integer.parseInt(video.bitrate);
                        // For a 30-second video, bitrate 4000 gives 30*4000/8 = 15000, which is
                        // kept; 5000 gives 18750, which is over 15360 and skipped. A non-numeric
                        // bitrate throws and that file is skipped.
                        int estimatedFileSize = videoDuration * bitrate / 8;

                        if(estimatedFileSize > 15360){
                            continue;
                        }

                        // Strictly greater means the earliest file wins a bitrate tie.
                        if(bitrate > videoOptimalBitrate && bitrate >= 200 && bitrate <= 20000){
                            videoOptimalBitrate = bitrate;
                            bestVideo = video;
                        }

                    }catch (Exception ignored){
                    }
                }
            }
            return bestVideo;
        }
    }

    /**
     * Returns the root element, or null on any parse error.
     */
    private Element parseDocument(String vastData){
        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Keep external entities and DTDs out of ad markup; not every parser supports these features
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(vastData)));
            return doc.getDocumentElement();

        } catch (Exception ig) {
            Log.e("VastHelper", FAILED_TO_PARSE_VAST);
        }
        return null;
    }

    /**
     * Returns the first non-blank text, untrimmed, or null when there is none.
     */
    private String getFirstTagValue(String tagName, Element element){
        List<String> list = getTagValues(tagName, element);
        if(!list.isEmpty()){
            return list.get(0);
        }
        return null;
    }

    /**
     * Gathers the node values of every child of every matching element in document order, then
     * drops null and blank ones. Element children have null node values, so only text and CDATA
     * survive; for <Impression>\n<![CDATA[u]]>\n</Impression> the result is just "u".
     */
    private List<String> getTagValues(String tagName, Element element){
        ArrayList<String> foundTagValues = new ArrayList<>();
        NodeList tagList = element.getElementsByTagName(tagName);
        if (tagList != null) {
            if(tagList.getLength() > 0){

                for (int i = 0; i < tagList.getLength(); i++){

                    Node node = tagList.item(i);
                    NodeList nl = node.getChildNodes();

                    if(nl != null){
                        if(nl.getLength() > 0){
                            for (int j = 0; j < nl.getLength(); j++){
                                foundTagValues.add(nl.item(j).getNodeValue());
                            }
                        }
                    }
                }
            }
        }

        Iterator<String> iterator = foundTagValues.iterator();
        while (iterator.hasNext()) {
            String tagValue = iterator.next();
            if (tagValue == null || tagValue.trim().isEmpty()) {
                iterator.remove();
            }
        }

        return foundTagValues;
    }

    /**
     * Maps each Tracking element's event attribute to its non-blank child values, untrimmed.
     * Tracking elements with an empty event or no usable URL are left out, and within one document
     * a later Tracking with the same event replaces the earlier list.
     */
    private static HashMap<String, List<String>> getTrackingEvents(Element element) {
        HashMap<String, List<String>> trackingEvents = new HashMap<>();

        NodeList tracking = element.getElementsByTagName("Tracking");

        for (int i = 0; i < tracking.getLength(); i++) {
            String key = tracking.item(i).getAttributes().getNamedItem("event").getNodeValue();

            List<String> trackingValues = new ArrayList<>();

            NodeList arrayList = tracking.item(i).getChildNodes();

            for (int k = 0; k < arrayList.getLength(); k++) {
                String value = arrayList.item(k).getNodeValue();
                if(!value.trim().isEmpty()){
                    trackingValues.add(arrayList.item(k).getNodeValue());
                }
            }

            if (key != null && !key.isEmpty() && !trackingValues.isEmpty()) {
                trackingEvents.put(key, trackingValues);
            }
        }
        return trackingEvents;
    }

    /**
     * Synchronous GET that keeps the line breaks and returns null on failure. Android
     * forbids network calls on the main thread, so it runs from a worker thread.
     */
    public static String makeCall(String url) {
        try {
            StringBuilder result = new StringBuilder();
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");

            // The reader uses the platform default charset. getInputStream throws for error
            // statuses, so those also end in null.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    result.append(line).append('\n');
                }
            }
            return result.toString();
        }catch(Exception e){
            Log.e("VastHelper", "Failed to load Vast Tag");
        }
        return null;
    }

    public static final String FAILED_TO_PARSE_VAST = "Failed to parse VAST";

    /**
     * Public entry point; the listener is stored for the whole chain. Macros are substituted in
     * the raw response text before JSON parsing, so the adm handed to the XML parser already
     * carries the substituted values.
     */
    public void parseVideo(String response, ORTBParser.OnParseCompletionListener listener) {
        this.listener = listener;
        String vastData = macrosHelper.injectMacros(response);

        try{
            JSONObject bid = extractBid(vastData);
            this.bidJson = bid;
            // A bid without adm, or with an empty one, fails immediately.
            if(bid == null || bid.optString("adm","").isEmpty()){
                listener.onParseFailed();
            }else{
               parseVast(bidJson.optString("adm"));
            }
        }catch (Exception e) {
            Log.e("VastHelper", FAILED_TO_PARSE_VAST);
            listener.onParseFailed();
        }
    }
    public void fetchNewVastData(){
        // Set.add returns false for a URL already fetched, so a chain that points back to an
        // earlier tag completes with what it has. With no tag URL the chain is complete.
        if(this.vastTagUrl == null || !visitedTagUrls.add(this.vastTagUrl)){
            onFetchCompleted();
        }else{
            // Each hop runs on a new thread, and the recursive call below starts the next hop from
            // there, so onFetchCompleted for a wrapped ad runs off the main thread.
            new Thread(()->{
                try {
                    String vastTagData = makeCall(vastTagUrl);
                    // Each downloaded document also gets macro substitution before parsing.
                    Element documentElement1 = parseDocument(macrosHelper.injectMacros(vastTagData));
                    if(documentElement1 == null){
                        listener.onParseFailed();
                        return;
                    }
                    parseElement(documentElement1);
                    fetchNewVastData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onParseFailed();
                }
            }).start();
        }
    }

    /**
     * Builds the final result from the accumulated fields, and fails when no document in the chain
     * produced a video.
     */
    public void onFetchCompleted(){
        if(videos.length() == 0){
            listener.onParseFailed();
            return;
        }

        JSONObject parsedResponse = null;
        JSONObject ad = null;
        JSONObject data = null;

        try {
            // Absent numeric fields default to 0 and absent ids to empty strings.
            Double price = bidJson.optDouble("price", 0);
            int width = bidJson.optInt("w", 0);
            int height = bidJson.optInt("h", 0);
            String crid = bidJson.optString("crid", "");
            String cid = bidJson.optString("cid", "");
            JSONArray adomain = bidJson.optJSONArray("adomain");

            parsedResponse = new JSONObject();
            ad = new JSONObject();
            data = new JSONObject();

            data.put("ecpm", price);
            data.put("w", width);
            data.put("h", height);
            data.put("duration", this.duration);
            data.put("cid", cid);
            data.put("crid", crid);
            data.put("verificationScripts", this.verificationScripts);
            data.put("videos", this.videos);
            data.put("clickTracking", new JSONArray(this.clickTrackingUrls));
            // Defaults to the first ClickThrough or an empty string, but is replaced below by the
            // advertiser URL whenever adomain[0] is non-empty.
            data.put("clickUrl", this.clickThroughUrl != null ? this.clickThroughUrl : "");
            data.put("impressions", new JSONArray(this.impressionUrls));
            // Android's JSONObject(Map) wraps each List as a JSONArray of URLs.
            data.put("trackingEvents", new JSONObject(this.trackingEvents));
            data.put("watermark", false);

            // Same domain handling as the html path, except that clickUrl is overwritten too.
            if(adomain != null){
                data.put("adomain", adomain);
                String advertiserDomain = adomain.optString(0);
                if(!advertiserDomain.isEmpty()){
                    String advertiserUrl = "https://" + advertiserDomain;
                    data.put("advertiserClickUrl",advertiserUrl);
                    data.put("clickUrl", advertiserUrl);
                    int idx = advertiserDomain.indexOf(".");
                    if(idx != -1){
                        data.put("advertiserName",advertiserDomain.substring(0, idx));
                    }
                }
            }
        }catch (Exception e){
            listener.onParseFailed();
            return;
        }

        try {
            // Unlike the html path, only cptr and key are copied; a missing ext or dio throws and
            // skips just these two keys.
            JSONObject dio = bidJson.optJSONObject("ext").optJSONObject("dio");
            int cptr = dio.optInt("cptr", 0);
            String key = dio.optString("key","");

            data.put("cptr", cptr);
            data.put("key", key);
        }catch (Exception ig){
            Log.i("VastHelper", "No extra params in response" );
        }


        try {
            ad.put("data", data);
            ad.put("subtype", "videoVast");

            parsedResponse.put("requestId", requestId);
            parsedResponse.put("ad", ad);
            parsedResponse.put("offering", new JSONObject());

            JSONObject finalParsedResponse = parsedResponse;
            // Success is delivered on the main thread, whichever thread finished the chain.
            new Handler(Looper.getMainLooper()).post(()-> listener.onParseSuccess(finalParsedResponse));
        }catch (Exception e){
            listener.onParseFailed();
        }
    }
}
