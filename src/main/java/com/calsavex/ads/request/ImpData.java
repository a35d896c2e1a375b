/*
 * Builds the single impression object of a bid request, taking the interstitial flag and whether
 * video is offered from the placement's ad unit type held by the shared Controller. The
 * constructor looks the placement up once in each of two helpers. fromJson then overlays the floor
 * and tag id from a supplied object, and body() serializes everything, nesting a banner object
 * and, when present, a video object. A banner object is always built; video is added for any
 * placement that is not a banner or medium rectangle, including when the lookup fails.
 */
package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DioSdkException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImpData {
    /**
     * The id is fixed, so each request carries one impression whose id is "1".
     */
    final String impId = "1";
    final String displayManager = "display.io SDK";
    final String displayManagerVer;
    final int secure = 1;
    final int clickBrowser = 0;
    /**
     * Holds 1 for interstitial or rewarded video placements and 0 otherwise, as computed by
     * getInstl.
     */
    final int instl;
    /**
     * Left null for banner and medium rectangle placements, and body() then leaves out the video
     * key.
     */
    VideoData video;
    final BannerData banner;
    String tagId;
    /**
     * Zero means no floor, because body() leaves bidfloor out when it equals 0.
     */
    double bidFloor = 0d;

    public ImpData(String placementId) {
        this.displayManagerVer = Controller.getInstance().getVer();
        this.instl = getInstl(placementId);
        this.banner = new BannerData();
        if (isVideoPlacement(placementId)) {
            this.video = new VideoData();
        }
    }

    private static class BannerData {
        final List<Integer> apis;
        private BannerData() {
            // With open measurement enabled, the list gains 7 and becomes [5, 6, 7] instead of [5,
            // 6].
            if(Controller.getInstance().getOpenMeasurementEnabled()) {
                this.apis = Arrays.asList(5, 6, 7);
            } else {
                this.apis = Arrays.asList(5, 6);
            }
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("api", new JSONArray(this.apis));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    private static class VideoData {
        final List<Integer> companionTypes = Collections.singletonList(1);
        final List<String> mimes = Collections.singletonList("video/mp4");
        final List<Integer> apis;
        private VideoData() {
            if(Controller.getInstance().getOpenMeasurementEnabled()) {
                this.apis = Collections.singletonList(7);
            } else {
                this.apis = null;
            }
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("api", new JSONArray(this.apis));
                result.put("companiontype", new JSONArray(this.companionTypes));
                result.put("mimes", new JSONArray(this.mimes));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    @NonNull
    public static ImpData fromJson(JSONObject jsonObject) {
        // A null placement id is passed, so instl and video depend on how the Controller resolves
        // a null id; on a DioSdkException that gives instl 0 and a video object.
        ImpData impData = new ImpData(null);

        if (jsonObject != null) {
            // A missing or non-numeric bidfloor becomes 0, which body() then omits.
            impData.bidFloor = jsonObject.optDouble("bidfloor", 0d);

            String tagId = jsonObject.optString("tagid");
            // optString returns an empty string for a missing key, so an absent tag id leaves
            // tagId null.
            if (!tagId.isEmpty()) {
                impData.tagId = tagId;
            }
        }
        return impData;
    }

    private int getInstl(String placementId) {
        AdUnitType placementType;
        try {
            placementType = Controller.getInstance().getPlacement(placementId).getType();
        } catch (DioSdkException e) {
            return 0;
        }

        if (placementType == AdUnitType.INTERSTITIAL || placementType == AdUnitType.REWARDEDVIDEO) {
            return 1;
        }
        return 0;
    }

    private boolean isVideoPlacement(String placementId) {
        AdUnitType placementType;
        try {
            placementType = Controller.getInstance().getPlacement(placementId).getType();
        } catch (DioSdkException e) {
            // A failed lookup counts as video-capable, so the video object is included.
            return true;
        }

        if (placementType == AdUnitType.MEDIUMRECTANGLE || placementType == AdUnitType.BANNER) {
            return false;
        }
        return true;
    }

    @NonNull
    public JSONObject body() {

        JSONObject body = new JSONObject();
        try {
            // Only an exact zero is skipped; any other value, including a negative one, is
            // written.
            if (bidFloor != 0d) {
                body.put("bidfloor", bidFloor);
            }
            body.put("id", this.impId);
            body.put("displaymanager", this.displayManager);
            body.put("displaymanagerver", this.displayManagerVer);
            // Android's org.json removes the key when the value is null, so an unset tagId leaves
            // tagid out of the output.
            body.put("tagid", this.tagId);
            body.put("instl", this.instl);
            body.put("secure", this.secure);
            body.put("clickbrowser", this.clickBrowser);
            body.put("banner", this.banner.toJson());
            if (this.video != null) {
                body.put("video", this.video.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
