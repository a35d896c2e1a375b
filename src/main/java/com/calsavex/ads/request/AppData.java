/*
 * Builds the app section of a request body. The constructor fills bundle, id and name from the
 * Controller singleton and starts with an empty publisher and empty content. fromJson takes such a
 * default object and overlays the optional fields found in the JSON. body() writes the fields back
 * out, leaving out empty lists, null values, and a publisher or content that serializes to an
 * empty object. The constructor and fromJson both need Controller.getInstance() to already have a
 * context and a device descriptor.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData {
    String bundle;
    String appId;
    String appName;
    /**
     * The three category lists hold strings and are filled only by fromJson, each from its own
     * key.
     */
    ArrayList categories;
    ArrayList sectionCategories;
    ArrayList pageCategories;
    String version;
    Integer privacyPolicy;
    Integer paid;
    String storeUrl;
    PublisherData publisher;
    AppContentData content;

    /**
     * publisher and content are always set here, so body() can call their body() methods without
     * null checks as long as nothing stores null into them later.
     */
    public AppData() {
        Controller controller = Controller.getInstance();
        bundle = controller.getContext().getPackageName();
        appId = controller.getAppId();
        appName = controller.deviceDescriptor.appName;
        publisher = new PublisherData();
        content = new AppContentData();
    }

    @Nullable
    public static AppData fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // Because fromJson starts from the constructor, bundle, id and name always come from the
        // Controller, and the JSON has no keys that override them.
        AppData app = new AppData();

        JSONArray categoriesJson = jsonObject.optJSONArray("cat");

        // A non-empty array creates the list even if all entries are empty strings; body() then
        // leaves the empty list out.
        if (categoriesJson != null && categoriesJson.length() != 0) {
            app.categories = new ArrayList<String>();
            for(int i = 0; i < categoriesJson.length(); i++) {
                String category = categoriesJson.optString(i);
                if (!category.isEmpty()) {
                    app.categories.add(category);
                }
            }
        }

        JSONArray sectionCategoriesJson = jsonObject.optJSONArray("sectioncat");

        if (sectionCategoriesJson != null && sectionCategoriesJson.length() != 0) {
            app.sectionCategories = new ArrayList<String>();
            for(int i = 0; i < sectionCategoriesJson.length(); i++) {
                String category = sectionCategoriesJson.optString(i);
                if (!category.isEmpty()) {
                    app.sectionCategories.add(category);
                }
            }
        }

        JSONArray pageCategoriesJson = jsonObject.optJSONArray("pagecat");

        if (pageCategoriesJson != null && pageCategoriesJson.length() != 0) {
            app.pageCategories = new ArrayList<String>();
            for(int i = 0; i < pageCategoriesJson.length(); i++) {
                String category = pageCategoriesJson.optString(i);
                if (!category.isEmpty()) {
                    app.pageCategories.add(category);
                }
            }
        }

        String version = jsonObject.optString("ver");

        if (!version.isEmpty()) {
            app.version = version;
        }

        // getInt throws when the key is missing or not numeric, which leaves the field null and so
        // absent from body().
        try {
            app.privacyPolicy = jsonObject.getInt("privacypolicy");
        } catch (JSONException ignore){}

        try {
            app.paid = jsonObject.getInt("paid");
        } catch (JSONException ignore){}

        String storeUrl = jsonObject.optString("storeurl");

        if (!storeUrl.isEmpty()) {
            app.storeUrl = storeUrl;
        }


        // PublisherData.fromJson returns an object for any JSON object, even an empty one, so a
        // present "publisher" always replaces the default.
        PublisherData publisher = PublisherData.fromJson(jsonObject.optJSONObject("publisher"));

        if (publisher != null) {
            app.publisher = publisher;
        }

        // AppContentData.fromJson returns null when nothing usable is found, and then the empty
        // default content from the constructor stays.
        AppContentData content = AppContentData.fromJson(jsonObject.optJSONObject("content"));

        if (content != null) {
            app.content = content;
        }

        return app;
    }

    @NonNull
    public JSONObject body() {
        JSONObject bodyJs = new JSONObject();

        try {
            // put drops keys whose value is null, so an unset version, privacypolicy, paid or
            // storeurl never appears.
            bodyJs.put("bundle", bundle);
            bodyJs.put("id", appId);
            bodyJs.put("name", appName);
            if (categories != null && !categories.isEmpty()) {
                bodyJs.put("cat", new JSONArray(categories));
            }
            if (sectionCategories != null && !sectionCategories.isEmpty()) {
                bodyJs.put("sectioncat", new JSONArray(sectionCategories));
            }
            if (pageCategories != null && !pageCategories.isEmpty()) {
                bodyJs.put("pagecat", new JSONArray(pageCategories));
            }
            bodyJs.put("ver", version);
            bodyJs.put("privacypolicy", privacyPolicy);
            bodyJs.put("paid", paid);
            bodyJs.put("storeurl", storeUrl);
            JSONObject publisherJs = publisher.body();
            // With the default publisher, domain is null and there are no categories, so body()
            // gives {}, length 0, and the key is left out.
            if (publisherJs.length() != 0) {
                bodyJs.put("publisher", publisherJs);
            }
            JSONObject contentJs = content.body();
            // The default AppContentData has every field null, so it serializes to {} and is left
            // out in the same way.
            if (contentJs.length() != 0) {
                bodyJs.put("content", contentJs);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return bodyJs;
    }

    /**
     * Publisher domain and category list. Unlike AppContentData.fromJson, its fromJson returns an
     * object for any non-null input, even when nothing in it is usable.
     */
    public static class PublisherData{
        String domain;
        ArrayList categories;

        @Nullable
        public static PublisherData fromJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            PublisherData publisher = new PublisherData();

            String domain = jsonObject.optString("domain");

            if (!domain.isEmpty()) {
                publisher.domain = domain;
            }

            JSONArray categoriesJson = jsonObject.optJSONArray("cat");

            if (categoriesJson != null && categoriesJson.length() != 0) {
                publisher.categories = new ArrayList<String>();
                for(int i = 0; i < categoriesJson.length(); i++) {
                    String category = categoriesJson.optString(i);
                    if (!category.isEmpty()) {
                        publisher.categories.add(category);
                    }
                }
            }

            return publisher;
        }

        @NonNull
        public JSONObject body() {
            JSONObject bodyJs = new JSONObject();

            try {
                bodyJs.put("domain", domain);
                if (categories != null && !categories.isEmpty()) {
                    bodyJs.put("cat", new JSONArray(categories));
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return bodyJs;
        }
    }
}
