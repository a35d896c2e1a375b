/*
 * Fetches the placement list using an InitRequest body and converts it into a map keyed by
 * placement id. requestPlacements wraps the caller's listener in an anonymous ResponseListener.
 * That listener parses the "placements" array and skips entries that are not objects or that
 * Placement.factory rejects. For each response the caller gets either success, with the map, the
 * user session and the autorequest value, or an error.
 */
package com.calsavex.ads.service;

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
    /**
     * The same key is used by ErrorsService to put the session into error reports.
     */
    public static final String USER_SESSION = "userSession";
    public static final String AUTO_REQUEST = "autorequest";
    public static final String NO_ACTIVE_PLACEMENTS_IN_RESPONSE = "No active placements in response : ";
    private final PlacementApi placementApi = new PlacementApi();
    /**
     * userSession carries the response's userSession and autoRequest its autorequest value;
     * optString and optInt give "" and 0 when absent.
     */
    public interface PlacementsResponseListener {
        void onSuccessResponse(HashMap<String, Placement> placements, String userSession, int autoRequest);

        void onError(DIOError error);
    }

    public void requestPlacements(PlacementsResponseListener listener) {
        InitRequest initRequest = new InitRequest();

        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                JSONArray placements = response.optJSONArray("placements");

                // A missing, non-array or empty "placements" value all fall to the final else
                // branch, since optJSONArray returns null when the value is absent or not an
                // array.
                if (placements != null && placements.length() != 0) {
                    HashMap<String, Placement> res = new HashMap<>();

                    for (int i = 0; i < placements.length(); i++) {
                        JSONObject placementJson = null;
                        try {
                            placementJson = placements.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        Placement placement = Placement.factory(placementJson);

                        if (placement == null) {
                            continue;
                        }

                        // When ids repeat, the later entry in array order replaces the earlier
                        // one.
                        res.put(placement.getId(), placement);
                    }

                    // If every entry was skipped, the caller gets the same error as for an absent
                    // array. Its message appends the whole response text.
                    if (!res.isEmpty()) {
                        listener.onSuccessResponse(res, response.optString(USER_SESSION), response.optInt(AUTO_REQUEST));
                    } else {
                        listener.onError(new DIOError(DioErrorCode.ErrorNoPlacementsSectionInResponse, new Error(NO_ACTIVE_PLACEMENTS_IN_RESPONSE + response)));
                    }
                } else {
                    listener.onError(new DIOError(DioErrorCode.ErrorNoPlacementsSectionInResponse, new Error(NO_ACTIVE_PLACEMENTS_IN_RESPONSE + response)));
                }
            }

            @Override
            public void onError(DIOError error) {
                // Transport errors are logged with their message on a new line, then passed on
                // unchanged.
                Controller.getInstance().logMessage("REQUEST PLACEMENTS ERROR: " + System.lineSeparator() + error.getMessage(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
                listener.onError(error);
            }
        };

        placementApi.makeRequest(initRequest.body(), responseListener);
    }
}
