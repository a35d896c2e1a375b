/*
 * Fetches the app's placements with an InitRequest body through PlacementApi and turns the
 * response's placements array into a map keyed by placement id. The caller's listener gets either
 * that map with the userSession string, or a DIOError. A response with no usable placements is
 * treated as an error, and network errors are logged before being forwarded.
 */
package com.calsavex.ads.ads.service;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.network.api.PlacementApi;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.request.InitRequest;
import com.calsavex.ads.tools.MessageLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementsService {
    public static final String USER_SESSION = "userSession";
    /**
     * Error text prefix; the whole response JSON is appended after it, so the error shows what
     * came back.
     */
    public static final String NO_ACTIVE_PLACEMENTS_IN_RESPONSE = "No active placements in response : ";

    private final PlacementApi placementApi;
    public PlacementsService(){
        this.placementApi = new PlacementApi();
    }
    public interface PlacementsResponseListener {
        public void onSuccessResponse(HashMap<String, Placement> placements, String userSession);

        public void onError(DIOError error);
    }

    public void requestPlacements(PlacementsResponseListener listener) {
        placementApi.makeRequest(new InitRequest().body(), new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                JSONArray placements;
                // A missing placements key and an empty array both fail here, before any entry is
                // parsed.
                if (((placements = response.optJSONArray("placements")) == null) || placements.length() == 0) {
                    listener.onError(
                            new DIOError(
                                    DioErrorCode.ErrorNoPlacementsSectionInResponse,
                                    new Error(NO_ACTIVE_PLACEMENTS_IN_RESPONSE + response)
                            )
                    );
                    return;
                }

                JSONObject placementData = null;
                Placement placement;
                HashMap<String, Placement> placementsHashMap = new HashMap<>();
                // Entries that are not JSON objects are skipped, and so are those that
                // Placement.factory rejects with null. When two entries share an id, the later one
                // replaces the earlier one in the map.
                for (int i = 0; i < placements.length(); i++) {
                    try {
                        placementData = placements.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    if ((placement = Placement.factory(placementData)) != null) {
                        placementsHashMap.put(placement.getId(), placement);
                    }
                }

                // If every entry was skipped, the same no-placements error is raised; an array of
                // three malformed entries fails just like an empty array.
                if (placementsHashMap.size() == 0) {
                    listener.onError(
                            new DIOError(
                                    DioErrorCode.ErrorNoPlacementsSectionInResponse,
                                    new Error(NO_ACTIVE_PLACEMENTS_IN_RESPONSE + response)
                            )
                    );
                } else {
                    // optString gives an empty string when userSession is absent, so success is
                    // still reported without a session.
                    String userSession = response.optString(USER_SESSION);
                    listener.onSuccessResponse(placementsHashMap, userSession);
                }
            }

            @Override
            public void onError(DIOError error) {
                Controller.getInstance().logMessage("REQUEST PLACEMENTS ERROR: " + System.getProperty("line.separator") + error.getMessage(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
                listener.onError(error);
            }
        });
    }
}
