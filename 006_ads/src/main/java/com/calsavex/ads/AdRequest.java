/*
 * Collects targeting parameters for one placement into a JSON object, sends them through the
 * controller's service client, and turns the "ads" array of the reply into ad units wrapped in an
 * AdProvider. The public constructor starts params from the controller's init properties data, and
 * every setter adds one key to it through putParam. The listener should be set before requestAd,
 * because each callback checks it and silently skips notification when it is null. A
 * package-private constructor instead builds the provider at once from demo options, with a fixed
 * id and no network call.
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
	public static final String DEMO_REQUEST = "DemoRequest";

	private String placementId;
	private JSONObject params;
	private AdRequestListener listener;
	private String requestId;
	private AdProvider adProvider;
	/**
	 * Defaults to ABOVE_THE_FOLD for getPosition, but the "pos" parameter is only sent once
	 * setPosition has been called.
	 */
	private Banner.Position position = Banner.Position.ABOVE_THE_FOLD;

	public AdRequest(String placementId) {
		this.placementId = placementId;

		// The id is the runtime class's simple name, "@", and hashCode, so for example
		// "AdRequest@12345"; it is stamped on every ad unit this request produces.
		generateId();

		// params initialization
		this.params = Controller.getInstance().getInitProperties().getData();
	}

	AdRequest(String placementId, DemoOptions demoOptions) {
		this.adProvider = null;
		this.placementId = placementId;
		requestId = DEMO_REQUEST;

		List<AdUnit> adUnitList = new LinkedList<>();
		JSONObject demoAdResponse = demoOptions.getDemoAdResponse();

		AdUnit adUnit;
		try {
			// Both "ad" and "offering" are required here, so a demo response missing either leaves
			// adProvider null and the constructor returns early.
			adUnit = AdUnit.factory(requestId, demoAdResponse.getJSONObject("ad"), demoAdResponse.getJSONObject("offering"));
			adUnit.setPlacementId(placementId);
			adUnit.setRequestId(requestId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		adUnitList.add(adUnit);

		adProvider = new AdProvider(adUnitList);
	}

	/**
	 * Failures from JSONObject.put are printed and dropped, so a setter never throws and a
	 * rejected value simply leaves the key as it was.
	 */
	private void putParam(String key, @NonNull Object value) {
		try {
			params.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void generateId() {
		requestId = this.getClass().getSimpleName() + "@" + this.hashCode();
	}

	public String getPlacementId() {
		return placementId;
	}

	// param user setters
	public void setAdRequestListener(@NonNull AdRequestListener listener) {
		this.listener = listener;
	}

	public void setPosition(@NonNull Banner.Position placement) {
		this.position = placement;
		// Keeps the enum for getPosition and sends its value under "pos".
		putParam("pos", placement.getValue());
	}

	public Banner.Position getPosition() {
		return this.position;
	}

	public void setContentKeywords(@NonNull List<String> kw) {
		putParam("contentKeywords", new JSONArray(kw));
	}

	/**
	 * Delegates to the list overload so both forms produce the same JSON array.
	 */
	public void setContentKeywords(@NonNull String[] kw) {
		setContentKeywords(Arrays.asList(kw));
	}


	public void setLabel(@NonNull String[] label) {
		putParam("label", new JSONArray(Arrays.asList(label)));
	}

	public void setCustomerId(@NonNull String id) {
		putParam("customerId", id);
	}

	public void setPage(@NonNull String page) {
		putParam("page", page);
	}

	public void setCat(@NonNull String[] cat) {
		putParam("cat", new JSONArray(Arrays.asList(cat)));
	}

	public void setUserKeywords(@NonNull String[] userKeywords) {
		putParam("userKeywords", new JSONArray(Arrays.asList(userKeywords)));
	}

	public void setFilters(@NonNull String[] filters) {
		putParam("filters", new JSONArray(Arrays.asList(filters)));
	}

	public void setGroup(@NonNull String[] grp) {
		putParam("group", new JSONArray(Arrays.asList(grp)));
	}

	public void setCustomParams(@NonNull String customParams) {
		putParam("customParams", customParams);
	}

	public void setLang(@NonNull String lang) {
		putParam("lang", lang);
	}

	public void setCur(@NonNull String cur) {
		putParam("cur", cur);
	}

	public void setYob(@NonNull String yob) {
		putParam("yob", yob);
	}

	public void setGender(@NonNull String gender) {
		putParam("gender", gender);
	}

	public void setIABSectionCats(@NonNull String[] sectionCats) {
		putParam("sectioncat", new JSONArray(Arrays.asList(sectionCats)));
	}

	public void setIABPageCats(@NonNull String[] pageCats) {
		putParam("pagecat", new JSONArray(Arrays.asList(pageCats)));
	}

	public void setBuyerId(@NonNull String buyerId) {
		putParam("buyerid", buyerId);
	}

	public void setUserId(@NonNull String userId) {
		putParam("userid", userId);
	}

	public void requestAd() {
		// Cleared first so getAdProvider returns null while this request is pending or if it ends
		// with no ads, rather than an earlier result.
		adProvider = null;
		Controller controller = Controller.getInstance();
		ServiceClient serviceClient = controller.getServiceClient();

		try {
			serviceClient.requestAds(
					controller.getAppId(),
					placementId,
					params, new ServiceResponseListener() {
						@Override
						public void onSuccessResponse(JSONObject response) {
							try {
								JSONArray adsArray = response.getJSONArray("ads");
								List<AdUnit> adUnitList = new LinkedList<>();

								// Each entry is parsed on its own: "ad" is required but "offering"
								// is optional here, and an entry that throws or yields null from
								// the factory is skipped without stopping the loop.
								for (int i = 0; i < adsArray.length(); i++) {
									try {
										JSONObject adResponse = (JSONObject) adsArray.get(i);
										AdUnit adUnit = AdUnit.factory(requestId, adResponse.getJSONObject("ad"), adResponse.optJSONObject("offering"));

										if (adUnit != null) {
											adUnit.setPlacementId(placementId);
											adUnit.setRequestId(requestId);

											adUnitList.add(adUnit);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// For example, if all three returned entries fail to parse, the
								// listener gets ErrorNoAds; the log line is written only when a
								// listener is set.
								if (adUnitList.size() == 0) {
									if (listener != null) {
										listener.onNoAds(new DIOError(DioErrorCode.ErrorNoAds, "No ads"));
										Controller.getInstance().logMessage(" No ads. ", 3, TAG);
									}

									return;
								}

								adProvider = new AdProvider(adUnitList);

								if (listener != null) {
									listener.onAdReceived(adProvider);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
								}
							}
						}

						@Override
						public void onErrorResponse(String errorMessage, String processType) {
							if (listener != null) {
								listener.onNoAds(new DIOError(DioErrorCode.ErrorNoDataSectionInResponse, "No data section in response"));
							}
						}

						@Override
						public void onError(String errorMessage, String processType) {
							if (listener != null) {
								listener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
							}
						}
					});
		} catch (DioSdkInternalException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
			}
		}
	}

	public AdProvider getAdProvider() {
		return adProvider;
	}

	public String getId() {
		return requestId;
	}
}
