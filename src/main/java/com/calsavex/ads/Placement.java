package com.calsavex.ads;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.demo.DemoOptions;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a placement's server data and the ad requests made for it, in creation order.
 */
public abstract class Placement {
    public static final String DEFAULT_TITLE_TEXT = "Sponsored";

    protected String id;
    protected JSONObject data;
    protected String status;
    private int viewsLeft;
    private boolean viewsLimited = false;
    private boolean defaultMute = true;
    private boolean showSoundControl = true;
    private List<AdRequest> adRequests;

    public Placement(String id) {
        this.id = id;
        adRequests = new ArrayList<>();
    }

    /**
     * Requires "status"; "viewsLeft" is optional, and only its presence turns the view limit on.
     */
    void loadData(JSONObject data) throws DioSdkInternalException {
        this.data = data;
        try {
            status = this.data.getString("status");
            if (this.data.has("viewsLeft")) {
                viewsLimited = true;
                viewsLeft = this.data.getInt("viewsLeft");
            }
        } catch (JSONException e) {
            // A missing "status" or a non-integer "viewsLeft" ends up here.
            throw new DioSdkInternalException("bad placement data", ErrorLevel.ErrorLevelError);
        }
    }

    /**
     * Creates an AdRequest, stores in object
     *
     * @return AdRequest with id
     */
    public AdRequest newAdRequest() {
        AdRequest requestObj = new AdRequest(id);
        adRequests.add(requestObj);
        return requestObj;
    }

    /**
     * Returns true if the placement has at least one pending ad request
     *
     * @return boolean
     */
    public boolean hasPendingAdRequests() {
        // Any stored request counts, because requests stay in the list until destroyed or cleared.
        return !adRequests.isEmpty();
    }


    /**
     * Retrieves the most recent AdRequest object
     *
     * @return AdRequest object
     */
    public AdRequest getLastAdRequest() throws DioSdkException {
        // Requests are appended, so the last element is the most recent one.
        if (!adRequests.isEmpty()) {
            return adRequests.get(adRequests.size() - 1);
        }
        throw new DioSdkException("No ad requests available.");
    }

    /**
     * Retrieves the AdRequest object by the request id
     * @param requestId id of the AdRequest
     * @return AdRequest object
     */
    public AdRequest getAdRequestById(String requestId) throws DioSdkException {
        if (requestId == null) {
            throw new DioSdkException("null passed as a request id");
        }

        // Returns the first match in creation order, and requests with a null id never match.
        for (AdRequest request : adRequests) {
            if (request.getId() != null && request.getId().equals(requestId)) {
                return request;
            }
        }

        throw new DioSdkException("No ad request for id " + requestId);
    }

    /**
     * Removes the AdRequest with the given id.
     *
     * @param requestId id of the AdRequest
     */
    public void destroyAdRequest(String requestId) {
        // Only the first request with this id is removed. An unknown id leaves the list unchanged.
        int index = -1;
        for (int i = 0; i < adRequests.size(); i++) {
            if (adRequests.get(i).getId().equals(requestId)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            adRequests.remove(index);
        }
    }

    /**
     * Returns the raw placement data
     * @return JSONObject
     */
    public JSONObject getDebugData(){
        return data;
    }

    /**
     * Returns true if the placement can serve ads
     *
     * @return boolean
     */
    public boolean isOperative() {
        // Needs loadData to have set status first. With a limit, zero views left blocks serving
        // (viewsLeft 0 gives false), and without one the count is ignored.
        return status.equals("enabled") && (!viewsLimited || viewsLeft > 0);
    }

    /**
     * Returns a placement id
     *
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Returns a placement name
     *
     * @return String
     */
    public String getName() {
        try {
            return data.getString("name");
        } catch (JSONException e) {
            // Returned when the data has no "name" entry.
            return "UNKNOWN";
        }
    }

    /**
     * Returns placement data
     *
     * @return JSONObject, placement data
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * Removes all stored ad requests
     */
    public void destroy() {
        adRequests.clear();
    }

    AdRequest newDemoAdRequest(DemoOptions demoOptions) {
        AdRequest requestObj = new AdRequest(id, demoOptions);
        adRequests.add(requestObj);
        return requestObj;
    }

    protected void newORTBRequest(String ortbBid, AdUnitType adUnitType, OnORTBLoadListener listener) {

        ORTBRequest ortbRequest = new ORTBRequest(id);

        // Runs only once init signals readiness, so until then the request is neither stored nor
        // loading.
        Runnable adRequestReady = () -> {
                adRequests.add(ortbRequest);
                // The unit type is set before loading so the request carries it.
                ortbRequest.setAdUnitType(adUnitType);
                loadAdFromORTB(ortbRequest, listener);
            };

        ortbRequest.init(ortbBid, adRequestReady);

    }

    protected void loadAdFromORTB(ORTBRequest ortbRequest, OnORTBLoadListener listener) {
        // The listener is attached before requestAd so the result can reach the caller.
        ortbRequest.setAdRequestListener(new ORTBAdRequestListener(this, listener));
        ortbRequest.requestAd();
    }

    public boolean isDefaultMute() {
        return defaultMute;
    }

    public void setDefaultMute(boolean defaultMute) {
        this.defaultMute = defaultMute;
    }

    public boolean isShowSoundControl() {
        return showSoundControl;
    }

    public void setShowSoundControl(boolean showSoundControl) {
        this.showSoundControl = showSoundControl;
    }

    public interface OnORTBLoadListener {
        void onLoaded(Ad ad);

        void onFailToLoad(DIOError error);
    }
}
