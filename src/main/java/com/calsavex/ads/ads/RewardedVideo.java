/*
 * A rewarded variant of the video interstitial that changes only the unit type. Its factory builds
 * one only for the "video" subtype and only when the Controller has a context.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.Controller;

import org.json.JSONObject;

@Deprecated
public class RewardedVideo extends Interstitial.InterstitialVideo {

    public RewardedVideo(JSONObject adData) {
        super(adData);
        adUnitType = AdUnitType.REWARDEDVIDEO;
    }

	public static AdUnit factory(JSONObject adData) {
		final Controller controller = Controller.getInstance();
		if (controller.getContext() != null) {
			if (adData.optString("subtype").equals("video")) {
				return new RewardedVideo(adData);
			}
		}

		return null;
	}
}
