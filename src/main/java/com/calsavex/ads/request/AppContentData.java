/*
 * Reads and writes the content part of the app section of a request body as JSON, using short keys
 * such as "cat", "prodq" and "len". fromJson reads each key on its own. It keeps only non-empty
 * strings and values that getInt can read, and it creates the object only when the first such
 * value turns up, so input with nothing usable yields null. The nested producer, data and segment
 * objects are parsed by their own fromJson methods, which likewise return null when they find
 * nothing. body() goes the other way and writes each field under the same key it was read from,
 * nesting the producers, data items and segments through their own body() methods.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field stays null until fromJson finds a usable value for it, so an instance made with new
 * AppContentData() serializes to an empty JSON object.
 */
public class AppContentData {
    String contentId;
    Integer episode;
    String title;
    String series;
    String season;
    String artist;
    String genre;
    String album;
    String isrc;
    ContentProducer producer;
    String url;
    /**
     * Raw list that fromJson fills only with the non-empty strings of the "cat" array.
     */
    ArrayList categories;
    Integer productionQuality;
    Integer context;
    String contentRating;
    String userRating;
    Integer qagMediaRating;
    String keywords;
    Integer livestream;
    Integer sourceRelationship;
    Integer length;
    String language;
    Integer embeddable;
    /**
     * Holds Data instances; body() casts this list to ArrayList<Data>, so any other element type
     * stored here would throw ClassCastException there.
     */
    ArrayList dataItems;

    @Nullable
    public static AppContentData fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // content stays null until the first key with a usable value. Each block repeats the null
        // check, so the blocks can be reordered, and if no block fires the method returns null
        // rather than an empty object.
        AppContentData content = null;

        // optString yields an empty string for an absent key, so the isEmpty test skips ids that
        // are missing; every string field below uses the same pattern.
        String contentId = jsonObject.optString("id");
        if (!contentId.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.contentId = contentId;
        }

        try {
            // getInt throws JSONException when the key is missing or its value can't be read as a
            // number, and the catch simply leaves the field null. A zero is still kept:
            // {"episode":0} sets episode to 0 and makes content non-null.
            int episode = jsonObject.getInt("episode");
            if (content == null) {
                content = new AppContentData();
            }
            content.episode = episode;
        }catch (JSONException ignore) {}

        String title = jsonObject.optString("title");
        if (!title.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.title = title;
        }

        String series = jsonObject.optString("series");
        if (!series.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.series = series;
        }

        String season = jsonObject.optString("season");
        if (!season.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.season = season;
        }

        String artist = jsonObject.optString("artist");
        if (!artist.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.artist = artist;
        }

        String genre = jsonObject.optString("genre");
        if (!genre.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.genre = genre;
        }

        String album = jsonObject.optString("album");
        if (!album.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.album = album;
        }

        String isrc = jsonObject.optString("isrc");
        if (!isrc.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.isrc = isrc;
        }

        // ContentProducer.fromJson returns null both when "producer" is absent or not an object
        // and when it has no usable fields, so neither case creates content.
        ContentProducer producer = ContentProducer.fromJson(jsonObject.optJSONObject("producer"));
        if (producer != null) {
            if (content == null) {
                content = new AppContentData();
            }
            content.producer = producer;
        }

        String url = jsonObject.optString("url");
        if (!url.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.url = url;
        }

        JSONArray categoriesJson = jsonObject.optJSONArray("cat");

        // A non-empty array creates the list even if every entry is dropped: ["", ""] gives an
        // empty categories list and a non-null content, which body() then leaves out of the
        // output.
        if (categoriesJson != null && categoriesJson.length() != 0) {
            ArrayList<String> categories = new ArrayList<String>();
            for(int i = 0; i < categoriesJson.length(); i++) {
                // Each entry is read as a string, and empty ones are skipped, so the list can be
                // shorter than the JSON array.
                String category = categoriesJson.optString(i);
                if (!category.isEmpty()) {
                    categories.add(category);
                }
            }
            if (content == null) {
                content = new AppContentData();
            }
            content.categories = categories;
        }

        try {
            int productionQuality = jsonObject.getInt("prodq");
            if (content == null) {
                content = new AppContentData();
            }
            content.productionQuality = productionQuality;
        }catch (JSONException ignore) {}

        try {
            int context = jsonObject.getInt("context");
            if (content == null) {
                content = new AppContentData();
            }
            content.context = context;
        }catch (JSONException ignore) {}

        String contentRating = jsonObject.optString("contentrating");
        if (!contentRating.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.contentRating = contentRating;
        }

        String userRating = jsonObject.optString("userrating");
        if (!userRating.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.userRating = userRating;
        }

        try {
            int qagMediaRating = jsonObject.getInt("qagmediarating");
            if (content == null) {
                content = new AppContentData();
            }
            content.qagMediaRating = qagMediaRating;
        }catch (JSONException ignore) {}

        String keywords = jsonObject.optString("keywords");
        if (!keywords.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.keywords = keywords;
        }

        try {
            int livestream = jsonObject.getInt("livestream");
            if (content == null) {
                content = new AppContentData();
            }
            content.livestream = livestream;
        }catch (JSONException ignore) {}

        try {
            int sourceRelationship = jsonObject.getInt("sourcerelationship");
            if (content == null) {
                content = new AppContentData();
            }
            content.sourceRelationship = sourceRelationship;
        }catch (JSONException ignore) {}

        try {
            int length = jsonObject.getInt("len");
            if (content == null) {
                content = new AppContentData();
            }
            content.length = length;
        }catch (JSONException ignore) {}

        String language = jsonObject.optString("language");
        if (!language.isEmpty()) {
            if (content == null) {
                content = new AppContentData();
            }
            content.language = language;
        }

        try {
            int embeddable = jsonObject.getInt("embeddable");
            if (content == null) {
                content = new AppContentData();
            }
            content.embeddable = embeddable;
        }catch (JSONException ignore) {}

        JSONArray dataItemsJson = jsonObject.optJSONArray("data");

        if (dataItemsJson != null && dataItemsJson.length() != 0) {
            ArrayList<Data> dataItems = new ArrayList<Data>();
            for(int i = 0; i < dataItemsJson.length(); i++) {
                // optJSONObject returns null for entries that aren't objects, and Data.fromJson
                // returns null for those and for objects with nothing usable, so both are skipped;
                // as with categories, the list can end up empty.
                Data data = Data.fromJson(dataItemsJson.optJSONObject(i));
                if (data != null) {
                    dataItems.add(data);
                }
            }
            if (content == null) {
                content = new AppContentData();
            }
            content.dataItems = dataItems;
        }

        // Null only when none of the keys above produced a value.
        return content;
    }

    @NonNull
    public JSONObject body() {
        // org.json's put removes the key when given null, so string and Integer fields that were
        // never set are left out instead of being written as JSON null.
        JSONObject bodyJs = new JSONObject();

        try {
            bodyJs.put("id", contentId);
            bodyJs.put("episode", episode);
            bodyJs.put("title", title);
            bodyJs.put("series", series);
            bodyJs.put("season", season);
            bodyJs.put("artist", artist);
            bodyJs.put("genre", genre);
            bodyJs.put("album", album);
            bodyJs.put("isrc", isrc);
            // The producer is written as a nested object built by its own body().
            if (producer != null) {
                bodyJs.put("producer", producer.body());
            }
            bodyJs.put("url", url);
            // cat is written only for a non-empty list, so the empty list that fromJson can
            // produce is left out.
            if (this.categories != null && !categories.isEmpty()) {
                bodyJs.put("cat", new JSONArray(this.categories));
            }
            bodyJs.put("prodq", productionQuality);
            bodyJs.put("context", context);
            bodyJs.put("contentrating", contentRating);
            bodyJs.put("userrating", userRating);
            bodyJs.put("qagmediarating", qagMediaRating);
            bodyJs.put("keywords", keywords);
            bodyJs.put("livestream", livestream);
            bodyJs.put("sourcerelationship", sourceRelationship);
            bodyJs.put("len", length);
            bodyJs.put("language", language);
            bodyJs.put("embeddable", embeddable);
            if (this.dataItems != null && !dataItems.isEmpty()) {
                ArrayList<JSONObject> dataItems = new ArrayList<JSONObject>();
                // Each Data item is turned into its own JSON object and the results are wrapped in
                // one array.
                for (Data data : ((ArrayList<Data>) this.dataItems)) {
                    dataItems.add(data.body());
                }
                bodyJs.put("data", new JSONArray(dataItems));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return bodyJs;
    }

    /**
     * Producer description nested under "producer"; it is built by fromJson, by the five-argument
     * constructor, or by the no-argument constructor plus setters.
     */
    public static class ContentProducer {
        String id;
        String name;
        ArrayList categories;
        String domain;
        Object ext;

        public ContentProducer(){}

        /**
         * Stores the given list as is, so later changes to that list show up in this object's
         * body().
         */
        public ContentProducer(String id, String name, ArrayList<String> cat, String domain, Object ext) {
            this.id = id;
            this.name = name;
            this.categories = cat;
            this.domain = domain;
            this.ext = ext;
        }

        @Nullable
        public static ContentProducer fromJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            String id = jsonObject.optString("id");
            String name = jsonObject.optString("name");
            String domain = jsonObject.optString("domain");
            JSONObject ext = jsonObject.optJSONObject("ext");
            JSONArray categoriesJson = jsonObject.optJSONArray("cat");

            ArrayList<String> categories = null;

            if (categoriesJson != null && categoriesJson.length() != 0) {
                categories = new ArrayList<String>();
                for(int i = 0; i < categoriesJson.length(); i++) {
                    String category = categoriesJson.optString(i);
                    if (!category.isEmpty()) {
                        categories.add(category);
                    }
                }
            }

            // Returns null only when every field is empty or missing; one usable field is enough.
            // The other strings then stay as empty strings rather than null, so {"name":"x"} gives
            // a producer whose body() writes "id":"" and "domain":"".
            if (id.isEmpty() && name.isEmpty() && domain.isEmpty() && categories == null && ext == null) {
                return null;
            }

            return new ContentProducer(id, name, categories, domain, ext);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCat(ArrayList<String> cat) {
            this.categories = cat;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setExt(Object ext) {
            this.ext = ext;
        }

        @NonNull
        public JSONObject body() {
            JSONObject bodyJs = new JSONObject();

            try {
                bodyJs.put("id", id);
                bodyJs.put("name", name);
                // Unlike the outer body(), cat is written here without checking that the list is
                // non-empty.
                bodyJs.put("cat", new JSONArray(categories));
                bodyJs.put("domain", domain);
                // ext is a JSONObject when it comes from fromJson; through the setter it can be
                // any value that put accepts.
                bodyJs.put("ext", ext);
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return bodyJs;
        }
    }

    /**
     * Data item nested in the content's "data" array, holding a list of Segment objects.
     */
    public static class Data {
        String id;
        String name;
        ArrayList segment;
        Object ext;

        public Data(){}

        /**
         * Keeps the given segment list by reference, like ContentProducer does.
         */
        public Data(String id, String name, ArrayList<Segment> segment, Object ext) {
            this.id = id;
            this.name = name;
            this.segment = segment;
            this.ext = ext;
        }

        @Nullable
        public static Data fromJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            String id = jsonObject.optString("id");
            String name = jsonObject.optString("name");
            JSONObject ext = jsonObject.optJSONObject("ext");
            JSONArray segmentsJson = jsonObject.optJSONArray("segment");

            ArrayList<Segment> segments = null;

            // As in the outer class, a non-empty array whose entries all parse to null still
            // leaves an empty, non-null list, which is enough to keep the Data item.
            if (segmentsJson != null && segmentsJson.length() != 0) {
                segments = new ArrayList<Segment>();
                for(int i = 0; i < segmentsJson.length(); i++) {
                    Segment segment = Segment.fromJson(segmentsJson.optJSONObject(i));
                    if (segment != null) {
                        segments.add(segment);
                    }
                }
            }

            // Same rule as ContentProducer: null only when id, name, segments and ext are all
            // empty or missing.
            if (id.isEmpty() && name.isEmpty() && segments == null && ext == null) {
                return null;
            }

            return new Data(id, name, segments, ext);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSegment(ArrayList<Segment> segment) {
            this.segment = segment;
        }

        public void setExt(Object ext) {
            this.ext = ext;
        }

        @NonNull
        public JSONObject body() {
            JSONObject bodyJs = new JSONObject();

            try {
                bodyJs.put("id", id);
                bodyJs.put("name", name);
                // segment is written only when there is at least one entry; each entry is
                // serialized through Segment.body().
                if (segment != null && !segment.isEmpty()) {
                    ArrayList<JSONObject> segments = new ArrayList<JSONObject>();
                    for (Segment segment : ((ArrayList<Segment>)this.segment)) {
                        segments.add(segment.body());
                    }
                    bodyJs.put("segment", new JSONArray(segments));
                }
                bodyJs.put("ext", ext);
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return bodyJs;
        }
    }

    /**
     * Has no no-argument constructor, so instances come only from fromJson or the four-argument
     * constructor.
     */
    public static class Segment {
        String id;
        String name;
        String value;
        Object ext;

        public Segment(String id, String name, String value, Object ext) {
            this.id = id;
            this.name = name;
            this.value = value;
            this.ext = ext;
        }

        @Nullable
        public static Segment fromJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            String id = jsonObject.optString("id");
            String name = jsonObject.optString("name");
            String value = jsonObject.optString("value");
            JSONObject ext = jsonObject.optJSONObject("ext");

            // Returns null only when id, name, value and ext are all missing or empty. Otherwise
            // the empty strings are kept and later written by body().
            if (id.isEmpty() && name.isEmpty() && value.isEmpty() && ext == null) {
                return null;
            }

            return new Segment(id, name, value, ext);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setExt(Object ext) {
            this.ext = ext;
        }

        @NonNull
        public JSONObject body() {
            JSONObject bodyJs = new JSONObject();

            try {
                bodyJs.put("id", id);
                bodyJs.put("name", name);
                bodyJs.put("value", value);
                bodyJs.put("ext", ext);
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return bodyJs;
        }
    }

}
