/*
 * Holds a bid request and converts it to and from JSON. fromJson parses a JSON string into a new
 * instance, copying the id, app, the three block lists, the first impression, regs, user and tmax.
 * toJson writes those fields back, adds device, source and a fixed "at" of 1, and nests an ext
 * object shaped as {"dio": {"mediationPlatform", "userSession"}}, which the two nested classes
 * build.
 */
package com.calsavex.ads.request;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.CMPUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BidRequest {
	final String id;
	AppData app = new AppData();
	final DeviceData device = new DeviceData();
	ArrayList<String> bcat;
	ArrayList<String> badv;
	ArrayList<String> bapp;
	ArrayList<ImpData> imp = new ArrayList<>(1);
	RegsData regs = new RegsData(CMPUtil.getGppSid());
	UserData user = new UserData(CMPUtil.getGppSid());
	int tmax;
	final int at = 1;

	SourceData source = new SourceData();
	DioExtData ext = new DioExtData();

	/**
	 * Every instance starts with exactly one impression, which toJson relies on when it reads
	 * imp.get(0); fromJson passes a null tag id here.
	 */
	public BidRequest(String id, String tagId) {
		this.id = id;
		imp.add(new ImpData(tagId));
	}

	/**
	 * Parse bid json to bid request
	 * @param bidJson - bid json
	 * @return bid request, or null if the json is invalid or has no id
	 */
	public static BidRequest fromJson(String bidJson) {
		final JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(bidJson);
		} catch (JSONException e) {
			return null;
		}

		String id;
		// optString yields an empty string for a missing key, so both an absent and an empty id
		// reject the whole request.
		if ((id = jsonObject.optString("id")).isEmpty()) {
			return null;
		}

		BidRequest bidRequest = new BidRequest(id, null);
		AppData app = AppData.fromJson(jsonObject.optJSONObject("app"));
		if (app != null) {
			bidRequest.app = app;
		}

		JSONArray bcat;
		// A missing or empty array leaves the list null. Blank entries are skipped, so a list can
		// still end up empty, and toJson then omits it.
		if ((bcat = jsonObject.optJSONArray("bcat")) != null && bcat.length() != 0) {
			bidRequest.bcat = new ArrayList<>();
			for (int i = 0; i < bcat.length(); i++) {
				String category;
				if (!(category = bcat.optString(i)).isEmpty()) {
					bidRequest.bcat.add(category);
				}
			}
		}

		JSONArray badv;
		if ((badv = jsonObject.optJSONArray("badv")) != null && badv.length() != 0) {
			bidRequest.badv = new ArrayList<>();
			for (int i = 0; i < badv.length(); i++) {
				String advd;
				if (!(advd = badv.optString(i)).isEmpty()) {
					bidRequest.badv.add(advd);
				}
			}
		}

		JSONArray bapp;
		if ((bapp = jsonObject.optJSONArray("bapp")) != null && bapp.length() != 0) {
			bidRequest.bapp = new ArrayList<>();
			for (int i = 0; i < bapp.length(); i++) {
				String appd;
				if (!(appd = bapp.optString(i)).isEmpty()) {
					bidRequest.bapp.add(appd);
				}
			}
		}

		// only the first impression is used
		JSONArray imps;
		// Without an "imp" array, the constructor's single impression with a null tag id is kept.
		if ((imps = jsonObject.optJSONArray("imp")) != null && imps.length() != 0) {
			bidRequest.imp = new ArrayList<>(Collections.singletonList(
					ImpData.fromJson(imps.optJSONObject(0))
			));
		}

		// These are assigned unconditionally, unlike app. The defaults built from the GPP section
		// id are replaced by whatever the fromJson calls return for the given objects.
		bidRequest.regs = RegsData.fromJson(jsonObject.optJSONObject("regs"));
		bidRequest.user = UserData.fromJson(jsonObject.optJSONObject("user"));

		int tmax;
		// optInt gives 0 for a missing key, and 0 means unset, so toJson leaves "tmax" out.
		if ((tmax = jsonObject.optInt("tmax")) != 0) {
			bidRequest.tmax = tmax;
		}

		return bidRequest;
	}

	public JSONObject toJson() {
		JSONObject res = new JSONObject();
		try {
			res.put("id", id);
			res.put("app", app.body());
			res.put("device", device.body());
			if (bcat != null && !bcat.isEmpty()) {
				res.put("bcat", new JSONArray(bcat));
			}
			if (badv != null && !badv.isEmpty()) {
				res.put("badv", new JSONArray(badv));
			}
			if (bapp != null && !bapp.isEmpty()) {
				res.put("bapp", new JSONArray(bapp));
			}

			JSONArray impBody = new JSONArray();
			impBody.put(imp.get(0).body());
			res.put("imp", impBody);

			res.put("regs", regs.body());
			res.put("user", user.body());
			res.put("ext", ext.toJson());
			res.put("at", at);
			if (tmax != 0) {
				res.put("tmax", tmax);
			}
			res.put("source", source.body());
		} catch (JSONException e) {
			// The exception is only logged, so a partially filled object is returned.
			e.printStackTrace();
		}

		return res;
	}

	static class MediationExtData {
        MediationPlatform mediationPlatform = MediationPlatform.NONE;
        /**
         * The session is read from the Controller singleton once, when this object is created.
         */
        String userSession = Controller.getInstance().getUserSession();

		public JSONObject toJson() {
		    JSONObject res = new JSONObject();
		    try {
		        res.put("mediationPlatform", mediationPlatform.getValue());
		        res.put("userSession", userSession);
            } catch (JSONException e) {
		        e.printStackTrace();
            }

		    return res;
        }
    }

	static class DioExtData {
		final MediationExtData mediationExt = new MediationExtData();

		public JSONObject toJson() {
			JSONObject res = new JSONObject();
			try {
				res.put("dio", mediationExt.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return res;
		}
	}
}
