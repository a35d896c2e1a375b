/*
 * A medium-rectangle unit that reuses the in-feed HTML ad and changes only the unit type. Its
 * factory builds one only for the "html" subtype, returns null otherwise, and gives
 * MediatedMediumRectangle as the mediated constructor.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.mediation.MediatedMediumRectangle;

import org.json.JSONObject;

public class MediumRectangle extends Infeed.InfeedHtml {
	public MediumRectangle(JSONObject adData) {
		super(adData);
		adUnitType = AdUnitType.MEDIUMRECTANGLE;
	}

	public static AdUnit factory(JSONObject adData) {
		return AdUnitFactory.createWithMediationCheck(adData, MediatedMediumRectangle::new, MediumRectangle::createHtmlAd);
	}

	private static AdUnit createHtmlAd(JSONObject adData) {
		switch (adData.optString("subtype")) {
			case "html":
				return new MediumRectangle(adData);
			default:
				return null;
		}
	}
}
