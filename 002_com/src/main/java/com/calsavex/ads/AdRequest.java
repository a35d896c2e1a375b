/*
 * Builds a request for ads on one placement, sends it, and turns the server's JSON reply into
 * AdUnit objects wrapped in an AdProvider. Callers set targeting fields through the setters, which
 * write keys into requestData. They then set a listener and call requestAd. The reply is reported
 * through that listener as either onAdReceived or onNoAds. The package-private demo constructor
 * builds the AdProvider straight from a canned response, with no network call.
 */
package com.calsavex.ads;

import androidx.annotation.NonNull;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.demo.DemoOptions;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.ServiceResponseListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {

    public static final String TAG = "AdRequest";

    /**
     * Fixed id given to demo requests in place of a generated one.
     */
    public static final String DEMO_REQUEST = "DemoRequest";

    private String placementId;
    /**
     * JSON body sent by requestAd; each setter adds or replaces one key through putValue.
     */
    private JSONObject requestData;
    /**
     * The default is not written into requestData; the "pos" key appears only after setPosition is
     * called.
     */
    private Banner.Position position = Banner.Position.ABOVE_THE_FOLD;

    /**
     * Also passed to AdUnit.factory and stored as each unit's request id, so every unit can be
     * traced to this request.
     */
    protected String id;
    /**
     * Null until a reply yields at least one unit; reset at the start of each requestAd.
     */
    protected AdProvider adProvider;
    protected AdRequestListener adRequestListener;


    public AdRequest(String placementId) {
        this.placementId = placementId;
        generateId();

        requestData = Controller.getInstance().getInitProperties().getData();

    }

    // demo
    AdRequest(String placementId, DemoOptions demoOptions) {
        // Demo path: no id is generated and no request body is fetched; the ad comes from
        // demoOptions.
        this.placementId = placementId;

        adProvider = null;
        id = DEMO_REQUEST;

        List<AdUnit> adUnits = new LinkedList<>();

        JSONObject data = demoOptions.getDemoAdResponse();

        AdUnit adUnit;
        try {
            // Both "ad" and "offering" must be present here, since getJSONObject throws for a
            // missing key, whereas the live path treats "offering" as optional.
            adUnit = AdUnit.factory(id, data.getJSONObject("ad"), data.getJSONObject("offering"));
            adUnit.setPlacementId(placementId);
            adUnit.setRequestId(id);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the constructor stops here, so adProvider stays null and
            // getAdProvider returns null.
            return;
        }

        adUnits.add(adUnit);

        adProvider = new AdProvider(adUnits);
    }



    /**
     * Exceptions are printed and swallowed, so a setter never throws even if the value cannot be
     * stored.
     */
    private void putValue(String key, @NonNull Object value) {
        try {
            requestData.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateId() {
        // Gives an id such as "AdRequest@" followed by the decimal hash code; getClass means a
        // subclass puts its own name first.
        id  = this.getClass().getSimpleName() + "@" + this.hashCode();
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdRequestListener(@NonNull AdRequestListener listener) {
        adRequestListener = listener;
    }

    public void setPosition(@NonNull Banner.Position position) {
        this.position = position;

        // The field keeps the enum for getPosition, while the body gets its value form.
        putValue("pos", position.getValue());
    }

    public Banner.Position getPosition() {
        return this.position;
    }

    public void setContentKeywords(@NonNull List<String> keywords) {
        JSONArray keywordsArr = new JSONArray(keywords);

        putValue("contentKeywords", keywordsArr);
    }

    public void setContentKeywords(@NonNull String[] keywords) {
        // Array overload: wraps the array as a list and reuses the list version.
        setContentKeywords(Arrays.asList(keywords));
    }

    public void setLabel(@NonNull String[] label) {
        putValue("label", new JSONArray(Arrays.asList(label)));
    }

    public void setCustomerId(@NonNull String customerId) {
        putValue("customerId", customerId);
    }

    public void setPage(@NonNull String page) {
        putValue("page", page);
    }

    public void setCat(@NonNull String[] cat) {
        putValue("cat", new JSONArray(Arrays.asList(cat)));
    }

    public void setUserKeywords(@NonNull String[] userKeywords) {
        putValue("userKeywords", new JSONArray(Arrays.asList(userKeywords)));
    }

    public void setFilters(@NonNull String[] filters) {
        putValue("filters", new JSONArray(Arrays.asList(filters)));
    }

    public void setGroup(@NonNull String[] group) {
        putValue("group", new JSONArray(Arrays.asList(group)));
    }

    public void setCustomParams(@NonNull String customParams) {
        putValue("customParams", customParams);
    }

    public void setLang(@NonNull String lang) {
        putValue("lang", lang);
    }

    public void setCur(@NonNull String cur) {
        putValue("cur", cur);
    }

    public void setYob(@NonNull String yob) {
        putValue("yob", yob);
    }

    public void setGender(@NonNull String gender) {
        putValue("gender", gender);
    }

    public void setIABSectionCats(@NonNull String[] sectionCats) {
        putValue("sectioncat", new JSONArray(Arrays.asList(sectionCats)));
    }

    public void setIABPageCats(@NonNull String[] pageCats) {
        putValue("pagecat", new JSONArray(Arrays.asList(pageCats)));
    }

    public void setBuyerId(@NonNull String buyerId) {
        putValue("buyerid", buyerId);
    }

    public void setUserId(@NonNull String userId) {
        putValue("userid", userId);
    }

    /**
     * Clearing first means getAdProvider returns null while the new request is in flight, instead
     * of an older result.
     */
    public void requestAd() {
        adProvider = null;

        Controller controller = Controller.getInstance();
        ServiceClient serviceClient = controller.getServiceClient();
        try {
            // May throw DioSdkInternalException synchronously, which the outer catch reports as
            // ErrorMisc.
            serviceClient.requestAds(controller.getAppId(), placementId, requestData, new ServiceResponseListener() {
                @Override
                public void onSuccessResponse(JSONObject obj) {

                    JSONArray adsArray;
                    try {
                        // If the response has no "ads" array, the JSONException is caught below
                        // and reported to the listener as no ads.
                        adsArray = obj.getJSONArray("ads");

                       List<AdUnit> adUnits = new LinkedList<>();
                        // Each entry is parsed on its own, and a malformed one is dropped by the
                        // inner catch; for example, with three entries where the second lacks
                        // "ad", two units are kept.
                        for (int i = 0; i<adsArray.length(); i++) {
                            try {
                                JSONObject adObj = (JSONObject) adsArray.get(i);
                                // Here "offering" may be absent (optJSONObject gives null), and a
                                // null unit from the factory is skipped.
                                AdUnit adUnit = AdUnit.factory(id, adObj.getJSONObject("ad"), adObj.optJSONObject("offering"));
                                if (adUnit != null) {
                                    adUnit.setPlacementId(placementId);
                                    adUnit.setRequestId(id);
                                    adUnits.add(adUnit);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // No usable entries is reported as ErrorNoAds; the log line is written
                        // only when a listener is set.
                        if (adUnits.size() == 0) {
                            if (adRequestListener != null) {
                                adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoAds, "No ads"));
                                Controller.getInstance().logMessage(" No ads. ", 3, TAG);
                            }
                        } else {
                            // Assigned before the callback, so getAdProvider already returns this
                            // provider inside onAdReceived.
                            adProvider =  new AdProvider(adUnits);
                            if (adRequestListener != null) {
                                adRequestListener.onAdReceived(adProvider);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (adRequestListener != null) {
                            adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoDataSectionInResponse, "No data section in response"));
                        }
                    }
                }

                @Override
                public void onErrorResponse(String msg, String response) {
                    // A server error reply is reported with the same code as a reply missing its
                    // data section.
                    if (adRequestListener != null) {
                        adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoDataSectionInResponse, "No data section in response"));
                    }
                }

                @Override
                public void onError(String err, String data) {
                    if (adRequestListener != null) {
                        adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
                    }
                }
            });
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
            if (adRequestListener != null) {
                adRequestListener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
            }
        }
    }

    /**
     * Null before any reply, after a failed or empty reply, or when the demo setup failed.
     */
    public AdProvider getAdProvider() {
        return  adProvider;
    }

    public String getId() {
        return id;
    }
}
