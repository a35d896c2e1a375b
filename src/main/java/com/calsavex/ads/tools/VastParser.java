/*
 * Turns the ad markup in an OpenRTB bid into one flat video-ad JSON object by parsing VAST XML and
 * following wrapper tag URLs. parseVideo must run first, because it stores the listener and the
 * response that later steps read. Each parsed document, first the inline markup and then each
 * fetched wrapper response, is folded into shared fields. Impressions, click trackings and
 * tracking events accumulate across documents, while click-through and duration keep the first
 * value found. Wrapper fetches run on background threads, and the final success or failure is
 * always posted to the main thread.
 */
package com.calsavex.ads.tools;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.ads.models.MediaData;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.OnParseCompletionListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastParser {

    /**
     * Fills in macros in the bid markup and in each fetched wrapper response before they are
     * parsed.
     */
    private final MacrosHelper macros;
    /**
     * Set by parseVideo and read again in onFetchCompleted for the bid and the request id.
     */
    private JSONObject adResponse;
    private OnParseCompletionListener parseListener;
    /**
     * Length in seconds. Zero means no document has given a parsable Duration yet, so the first
     * one that does sets it.
     */
    private int videoDuration = 0;
    /**
     * The VASTAdTagURI of the most recently parsed document, or null when that document has none.
     * It is overwritten on every parse.
     */
    private String wrapperUrl;
    /**
     * Wrapper URLs already requested. Each URL is fetched at most once, which ends a chain of
     * wrappers that point back to one another.
     */
    private final Set<String> fetchedWrapperUrls = new HashSet<>();
    /**
     * URL strings from every parsed document, kept in parse order. clickTrackings below works the
     * same way.
     */
    private final List impressions = new ArrayList<>();
    private final List clickTrackings = new ArrayList<>();
    private String clickThroughUrl;
    /**
     * Chosen media file of the last parsed document that yielded one. A null value at the end
     * means failure.
     */
    private JSONObject mediaData;
    /**
     * One object per Verification that has both a vendor and a script URL. endCards below holds
     * one object per companion that has at least one resource.
     */
    private final JSONArray verificationScripts = new JSONArray();
    private final JSONArray endCards = new JSONArray();
    /**
     * Maps each tracking event name to its list of URLs, merged across all parsed documents.
     */
    private HashMap trackingEvents = new HashMap();
    public VastParser(MacrosHelper macros) {
        this.macros = macros;
    }

    /**
     * On unparsable XML this reports failure and stops. Otherwise it folds the document into the
     * fields and starts the wrapper chain, which ends in exactly one listener callback.
     */
    private void handleVast(String vastAdm) {
        Element VASTRoot = parseXml(vastAdm);
        if (VASTRoot == null) {
            Log.e("DIO_SDK", "Failed to parse VAST");
            parseListener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to parse VAST")));
            return;
        }

        parseVast(VASTRoot);
        fetchNewVastData();
    }

    /**
     * Merges one VAST document into the shared fields. wrapperUrl is replaced every time, so a
     * document without VASTAdTagURI ends the chain.
     */
    private void parseVast(Element vastRoot) {
        wrapperUrl = getFirstTagValue("VASTAdTagURI", vastRoot);

        if (clickThroughUrl == null) {
            clickThroughUrl = getFirstTagValue("ClickThrough", vastRoot);
        }
        if (videoDuration == 0) {
            String duration = getFirstTagValue("Duration", vastRoot);
            if (duration != null) {
                try {
                    // Only the minute and second fields are summed: "00:01:30" gives 1 * 60 + 30 =
                    // 90.
                    Date durationDate = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(duration);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(durationDate);
                    videoDuration = calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                } catch (Exception e) {
                    Log.e("DIO_SDK", "Failed to get video duration");
                }
            }
        }

        impressions.addAll(getTagValues("Impression", vastRoot));
        clickTrackings.addAll(getTagValues("ClickTracking", vastRoot));
        // The first document's map is taken as it is. Later documents append URLs to an existing
        // event's list or add events not seen before.
        if (trackingEvents.isEmpty()) {
            trackingEvents = extractTrackingEvents(vastRoot);
        } else {
            HashMap extractedEvents = extractTrackingEvents(vastRoot);
            for (Object event : extractedEvents.keySet()) {
                List itemEvents = (List) extractedEvents.get(event);
                if (itemEvents != null) {
                    if (trackingEvents.containsKey(event)) {
                        ((List) trackingEvents.get(event)).addAll(itemEvents);
                    } else {
                        trackingEvents.put(event, itemEvents);
                    }
                }
            }
        }

        // A null result keeps the earlier choice, so the last document with a usable media file
        // decides.
        JSONObject vastMediaData = extractMediaData(vastRoot);
        if (vastMediaData != null) {
            mediaData = vastMediaData;
        }
        extractVerifications(vastRoot);
        extractCompanions(vastRoot);
    }

    /**
     * Returns the root element. Any exception, including one caused by a null input string, gives
     * null.
     */
    private Element parseXml(String vast){
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vast))).getDocumentElement();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the first non-blank value found for the tag, trimmed, or null when there is none.
     */
    private String getFirstTagValue(String tagName, Element source){
        List values = getTagValues(tagName, source);
        if(!values.isEmpty()){
            return values.get(0) != null ? ((String) values.get(0)).trim() : null;
        }

        return null;
    }

    /**
     * Collects the values of the direct children of every element with this tag, at any depth
     * under source. Text and CDATA children carry values; element children give null and are
     * removed below, together with blank strings.
     */
    private List getTagValues(String tagName, Element source){
        List resultList = new ArrayList<>();

        NodeList impressionsNodes = source.getElementsByTagName(tagName);

        if(impressionsNodes == null || impressionsNodes.getLength() <= 0){
            return resultList;
        }

        for(int i = 0; i < impressionsNodes.getLength(); i++){
            Node currentElement = impressionsNodes.item(i);

            NodeList chldNode = currentElement.getChildNodes();
            if(chldNode != null && chldNode.getLength() > 0){
                for(int j = 0; j< chldNode.getLength(); j++){
                    resultList.add(chldNode.item(j).getNodeValue());
                }
            }
        }

        // The iterator's remove is used because removing from the list during a for-each loop
        // would throw ConcurrentModificationException.
        Iterator listIterator = resultList.iterator();

        while(listIterator.hasNext()){
            String str =  (String) listIterator.next();
            if (str == null || str.trim().isEmpty()){
                listIterator.remove();
            }
        }

        return resultList;
    }

    /**
     * Scans only the direct children of each Verification. A node's own value is used first;
     * failing that, the last non-blank child text wins. For example, a CDATA section that follows
     * whitespace text supplies the URL.
     */
    private void extractVerifications(Element vastRoot){
        NodeList verificationNodes = vastRoot.getElementsByTagName("Verification");
        if(verificationNodes == null || verificationNodes.getLength() == 0){
            return;
        }

        for(int i = 0; i < verificationNodes.getLength(); i++){
            Node currentNode = verificationNodes.item(i);

            String vendorKey;
            // A Verification without a non-blank vendor attribute is skipped entirely.
            if((vendorKey = getAttributeValue(currentNode, "vendor")) == null){
               continue;
            }

            String scriptUrl = null, params = null;
            NodeList childNodes = currentNode.getChildNodes();
            if(childNodes != null &&  childNodes.getLength() > 0){
                for (int j = 0; j < childNodes.getLength(); j++){
                    Node jsResource = childNodes.item(j);
                    String nodeName = jsResource.getNodeName();
                    NodeList valueNodes;

                    if(nodeName.equals("JavaScriptResource")){
                        String jsResourceValue;
                        if((jsResourceValue = jsResource.getNodeValue()) != null && !jsResourceValue.trim().isEmpty()){
                            scriptUrl = jsResourceValue.trim();
                        } else if((valueNodes = jsResource.getChildNodes()) != null && valueNodes.getLength() != 0){
                            for (int k = 0; k < valueNodes.getLength(); k++){
                                String jsResVal;
                                if((jsResVal = valueNodes.item(k).getNodeValue()) != null && !jsResVal.trim().isEmpty()){
                                    scriptUrl = jsResVal.trim();
                                }
                            }
                        }
                    }

                    if(nodeName.equals("VerificationParameters")){
                        String paramValue;
                        if((paramValue = jsResource.getNodeValue()) != null && !paramValue.trim().isEmpty()){
                            params = paramValue.trim();
                        } else if((valueNodes = jsResource.getChildNodes()) != null && valueNodes.getLength() != 0){
                            for (int k = 0; k < valueNodes.getLength(); k++){
                                String paramVal;
                                if((paramVal = valueNodes.item(k).getNodeValue()) != null && !paramVal.trim().isEmpty()){
                                    params = paramVal.trim();
                                }
                            }
                        }
                    }
                }

                // A verification with no script URL is dropped. When params is null,
                // JSONObject.put leaves the "params" key out.
                if(scriptUrl == null){
                    continue;
                }

                try {
                    JSONObject verificationObj = new JSONObject();
                    verificationObj.put("vendorKey", vendorKey);
                    verificationObj.put("url", scriptUrl);
                    verificationObj.put("params", params);
                    verificationScripts.put(verificationObj);
                } catch (JSONException e){
                    Log.i("DIO_SDK", "Failed to get Verifications Script");
                }


            }
        }
    }

    /**
     * Builds one end-card object per Companion element from its attributes and direct children.
     * Fields read with isUrl true are kept only when their text contains "https". HTMLResource
     * text is kept as it is. Only creativeView tracking URLs are collected.
     */
    private void extractCompanions(Element vastRoot){
        NodeList companionNodes = vastRoot.getElementsByTagName("Companion");
        if(companionNodes == null || companionNodes.getLength() == 0){
            return;
        }

        for(int i = 0; i < companionNodes.getLength(); i++){
            String staticResource = null, htmlResource = null, iFrameResource = null;
            String clickUrl = null, clickTracking = null;
            List creativeViewBeacons = new ArrayList();
            Node currentNode = companionNodes.item(i);

            String width = getAttributeValue(currentNode, "width");
            String height = getAttributeValue(currentNode, "height");

            NodeList childNodes = currentNode.getChildNodes();
            if(childNodes == null || childNodes.getLength() == 0){
                continue;
            }
            for (int j = 0; j < childNodes.getLength(); j++){
                Node currnetChnNode = childNodes.item(j);
                // If a companion repeats a child name, the later child overwrites the earlier
                // value.
                switch (currnetChnNode.getNodeName()){
                    case "StaticResource" :
                        staticResource = getNodeText(currnetChnNode, true);
                        break;
                    case "HTMLResource" :
                        htmlResource = getNodeText(currnetChnNode, false);
                        break;
                    case "IFrameResource" :
                        iFrameResource = getNodeText(currnetChnNode, true);
                        break;
                    case "CompanionClickThrough" :
                        clickUrl = getNodeText(currnetChnNode, true);
                        break;
                    case "CompanionClickTracking" :
                        clickTracking = getNodeText(currnetChnNode, true);
                        break;
                    case "TrackingEvents":
                        NodeList trackingNodes = currnetChnNode.getChildNodes();
                        for (int k = 0; k < trackingNodes.getLength(); k++){
                            Node trackingNode = trackingNodes.item(k);
                            if(trackingNode.getNodeName().equals("Tracking")){
                                String event;
                                if((event = getAttributeValue(trackingNode, "event")) != null){
                                    if(event.equals("creativeView")){
                                        String beaconUrl;
                                        if((beaconUrl = getNodeText(trackingNode, true)) != null){
                                            creativeViewBeacons.add(beaconUrl);
                                        }
                                    }
                                }
                            }
                        }

                }
            }

            // A companion with none of the three resources is dropped, even if it has click or
            // tracking data.
            if(staticResource != null || htmlResource != null || iFrameResource != null){
                NSJSONObject companionObject = new NSJSONObject();
                companionObject.put("StaticResource", staticResource);
                companionObject.put("HTMLResource", htmlResource);
                companionObject.put("IFrameResource", iFrameResource);
                companionObject.put("clickUrl", clickUrl);
                companionObject.put("clickTracking", clickTracking);
                companionObject.put("width", width);
                companionObject.put("height", height);
                companionObject.put("creativeViewBeacons", new JSONArray(creativeViewBeacons));

                endCards.put(companionObject);
            }
        }
    }

    /**
     * Each MediaFile's URL is its first non-blank child text. Files without a URL are skipped, and
     * missing attributes are passed on as null.
     */
    private JSONObject extractMediaData(Element vastRoot){
        ArrayList<MediaData> mediaDataList = new ArrayList<>();

        NodeList mediaFileNodes = vastRoot.getElementsByTagName("MediaFile");
        if(mediaFileNodes != null && mediaFileNodes.getLength() > 0){
            for(int i=0; i < mediaFileNodes.getLength(); i++){
                String mediaUrl = "";
                NodeList chldNodes = mediaFileNodes.item(i).getChildNodes();
                if(chldNodes != null && chldNodes.getLength() > 0){
                    for(int j = 0; j< chldNodes.getLength(); j++){
                        String currentUrl = chldNodes.item(j).getNodeValue().trim();
                        if(!currentUrl.isEmpty()){
                            mediaUrl = currentUrl;
                            break;
                        }
                    }
                }
                if (!mediaUrl.isEmpty()){
                    String delivery = getAttributeValue(mediaFileNodes.item(i), "delivery");
                    String bitrate = getAttributeValue(mediaFileNodes.item(i), "bitrate");
                    String width = getAttributeValue(mediaFileNodes.item(i), "width");
                    String height = getAttributeValue(mediaFileNodes.item(i), "height");
                    String type = getAttributeValue(mediaFileNodes.item(i), "type");

                    mediaDataList.add(new MediaData(mediaUrl, delivery, bitrate, width, height, type));
                }
            }
        }

        // videoDuration is set earlier in parseVast, so the choice sees either this document's
        // duration or one from an earlier document.
        MediaData validatedMedia = MediaData.chooseMedia(mediaDataList, videoDuration);

        // A null here means no candidate was chosen. parseVast then keeps the previous mediaData.
        if(validatedMedia == null) {
            return null;
        }

        NSJSONObject mediaDataObj = new NSJSONObject();
        mediaDataObj.put("mediaUrl",validatedMedia.getMediaUrl());
        mediaDataObj.put("delivery", validatedMedia.getDelivery());
        mediaDataObj.put("bitrate", validatedMedia.getBitrate());
        mediaDataObj.put("width", validatedMedia.getWidth());
        mediaDataObj.put("height", validatedMedia.getHeight());
        mediaDataObj.put("type", validatedMedia.getType());

        return mediaDataObj;
    }

    /**
     * Groups the trimmed, non-blank URLs of every Tracking element under the root by its event
     * attribute. This includes Tracking elements nested in companions. Events with no name or no
     * URL are not stored.
     */
    private static HashMap extractTrackingEvents(@NonNull Element roomSrc) {
        HashMap events = new HashMap();
        NodeList trackingNodes = roomSrc.getElementsByTagName("Tracking");

        for (int i = 0; i < trackingNodes.getLength(); i++){
            String currentEvent = getAttributeValue(trackingNodes.item(i), "event");
            List eventNotifiers = new ArrayList();
            // A repeated event reuses the stored list, so its URLs are appended in place.
            if (events.containsKey(currentEvent)) {
                eventNotifiers = (List) events.get(currentEvent);
            }
            NodeList trackNodes = trackingNodes.item(i).getChildNodes();
            for(int j = 0; j < trackNodes.getLength(); j++) {
                String url;
                if ((url = trackNodes.item(j).getNodeValue()) != null && !url.trim().isEmpty()){
                    eventNotifiers.add(url.trim());
                }
            }
            if(currentEvent != null && !currentEvent.isEmpty() && !eventNotifiers.isEmpty()) {
                events.put(currentEvent, eventNotifiers);
            }
        }

        return events;
    }

    /**
     * Performs a blocking GET and returns the body with a '\n' after each line, or null on any
     * exception. The only caller here runs it on a background thread.
     */
    public static String makeCall(@NonNull String adTagUrl){
        StringBuilder answer;

        try {
            answer = new StringBuilder();
            HttpURLConnection httpClient;
            httpClient = (HttpURLConnection) (new URL(adTagUrl)).openConnection();
            httpClient.setRequestMethod("GET");

            // try-with-resources closes the reader even when reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(httpClient.getInputStream()))) {
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    answer.append(inputLine).append('\n');
                }
            }
        } catch (Exception e){
            Log.e("DIO_SDK", "Failed to load Vast Tag");

            return null;
        }

        return answer.toString();
    }

    /**
     * Returns the trimmed attribute value. It returns null when the node has no attribute map, the
     * attribute is missing, or the value is blank.
     */
    private static String getAttributeValue(@NonNull Node source, @NonNull String attr){
        String value = null;
        if(source.getAttributes() == null){
            return null;
        }
        Node attribute = source.getAttributes().getNamedItem(attr);

        if(attribute != null && (value = attribute.getNodeValue()) != null && !value.trim().isEmpty()){
            value = value.trim();
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Uses only the first non-blank child text. With isUrl set, that text is kept only if it
     * contains "https"; otherwise the result is null and no later child is tried.
     */
    private static String getNodeText(@NonNull Node source, boolean isUrl){
        String answer = null;

        NodeList chldNodes = source.getChildNodes();
        if(chldNodes != null && chldNodes.getLength() > 0){
            for(int i = 0; i < chldNodes.getLength(); i++){
                String nodeValue;
                if((nodeValue = chldNodes.item(i).getNodeValue()) != null && !nodeValue.trim().isEmpty()){
                    if (isUrl) {
                        answer = nodeValue.contains("https") ? nodeValue.trim() : null;
                    } else {
                        answer = nodeValue.trim();
                    }

                    break;
                }
            }
        }

        return answer;
    }

    public static boolean isVast(@Nullable String adm){
        // Matches the raw prefix only, so markup with leading whitespace or a byte-order mark
        // returns false.
        return (adm != null  && (adm.startsWith("<?xml version") || adm.startsWith("<VAST version")));
    }

    /**
     * Entry point, and it must be called before any other public method, since it sets
     * parseListener and adResponse. Failures found here are reported synchronously on the caller's
     * thread. Later outcomes reach the listener through the main looper.
     */
    public void parseVideo(JSONObject ortbAdResponse, final OnParseCompletionListener listener){
        parseListener = listener;
        adResponse = ortbAdResponse;
        JSONObject bid;

        try {
            bid = ORTBParser.getBid(ortbAdResponse);
        } catch (JSONException e) {
            listener.onParseFailed(
                    new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to get bid", e)));
            return;
        }

        String adm;
        try {
            adm = bid.getString("adm");
        } catch (JSONException e) {
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing,
                    new Error("Failed to get adm", e)));
            return;
        }
        String vastADM = macros.injectMacros(adm);

        // Markup that is empty after macro injection is reported as a parse failure without trying
        // to parse it.
        if(vastADM.isEmpty()){
            listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to get adm")));
        } else {
            // Catches unexpected exceptions from parsing the first document, so they become a
            // listener failure and are not thrown to the caller.
            try {
                handleVast(vastADM);
            } catch (Exception e){
                Log.e("DIO_SDK", "Failed to parse VAST");
                listener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to parse VAST")));
            }
        }
    }

    /**
     * Set.add returns false for a URL already fetched, so a repeated wrapper finishes the chain
     * instead of looping. Each fetched document is parsed and the chain continues on the same
     * background thread.
     */
    public void fetchNewVastData() {
        if (wrapperUrl == null || !fetchedWrapperUrls.add(wrapperUrl)) {
            onFetchCompleted();
        } else {
            new Thread(() -> {
                try {
                    String vastResponse = makeCall(wrapperUrl);
                    // A failed call returns null. parseXml turns the null response into a null
                    // element, which leads to the failure post below.
                    Element newVast = parseXml(macros.injectMacros(vastResponse));
                    if (newVast != null) {
                        parseVast(newVast);
                        fetchNewVastData();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the response is missing or unparsable, or an exception was thrown.
                // The failure is posted so the listener runs on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> parseListener.onParseFailed(
                        new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to load VAST wrapper"))));
            }).start();
        }
    }

    /**
     * Builds the final ad from the bid's base data plus the collected fields. It can run on the
     * caller's thread or a fetch thread, so both outcomes are posted to the main looper. Without
     * chosen media, the result is a failure.
     */
    public void onFetchCompleted() {
        if (mediaData == null) {
            new Handler(Looper.getMainLooper()).post(() -> parseListener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, new Error("Failed to get validated video data from response"))));
            return;
        }
        try {
            JSONObject bid = ORTBParser.getBid(adResponse);
            JSONObject dioFormatAd = ORTBParser.getBaseAdData(bid);
            dioFormatAd.put("requestId", adResponse.getString("id"));
            dioFormatAd.put("duration", videoDuration);
            dioFormatAd.put("verificationScripts", verificationScripts);
            dioFormatAd.put("mediaData", mediaData);
            dioFormatAd.put("clickTracking", new JSONArray(clickTrackings));
            // An empty string stands in when no document had a ClickThrough.
            dioFormatAd.put("clickUrl", clickThroughUrl != null ? clickThroughUrl : "");
            dioFormatAd.put("impressions", new JSONArray(impressions));
            dioFormatAd.put("TrackingEvents", new JSONObject(trackingEvents));
            dioFormatAd.put("subtype", "video");
            // Only the first collected companion is sent as the end card.
            if (endCards.length() != 0) {
                dioFormatAd.put("endCard", endCards.getJSONObject(0));
            }

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(() -> parseListener.onParseSuccess(dioFormatAd));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> parseListener.onParseFailed(new DIOError(DioErrorCode.ErrorParsing, e)));
        }
    }
}
