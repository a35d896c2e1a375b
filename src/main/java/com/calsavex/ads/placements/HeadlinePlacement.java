/*
 * Holds the configuration of a headline-style ad placement: texts, whether the advertiser is
 * shown, a headline-mode duration, and optional colors. Each color comes as an in-feed and a
 * headline variant, except the swipe-off line, which has one. Color fields are boxed so that null
 * can mean unset, while the setters take plain ints, so a color cannot be cleared once set.
 * getContainer builds the view container from this object, and ORTB loading is handed to the
 * inherited request method.
 */
package com.calsavex.ads.placements;

import android.content.Context;
import android.graphics.Color;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.containers.HeadlineContainer;

public class HeadlinePlacement extends  Placement implements InlinePlacementInterface {
	/**
	 * Also serves as the initial value of buttonText.
	 */
	public static final String DEFAULT_BUTTON_TEXT = "Learn More";
	/**
	 * Parsed once when the class initializes; nothing in this class reads these two constants.
	 */
	public static final int DEFAULT_INFEED_MODE_BACKGROUND_COLOR = Color.parseColor("#9B9898");
	public static final int DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR = Color.parseColor("#4D4A4A");
	
	private String titleText = "Sponsored";
	private String buttonText = DEFAULT_BUTTON_TEXT;
	private boolean showAdvertiser = true;
	/**
	 * Kept as a primitive, so unlike the colors it always has a value; the getter boxes it into an
	 * Integer.
	 */
	private int headlineModeDuration = 10;
	
	/**
	 * Null means no color was configured; the getters return that null unchanged.
	 */
	private Integer titleInfeedColor;
	private Integer titleHeadlineColor;
	private Integer advertiserNameInfeedColor;
	private Integer advertiserNameHeadlineColor;
	private Integer backgroundInfeedColor;
	private Integer backgroundHeadlineColor;
	private Integer buttonBackgroundInfeedColor;
	private Integer buttonBackgroundHeadlineColor;
	private Integer buttonTextInfeedColor;
	private Integer buttonTextHeadlineColor;
	private Integer buttonContourInfeedColor;
	private Integer buttonContourHeadlineColor;
	private Integer swipeOffLineColor;
	
	public HeadlinePlacement(String id, String name) {
		super(id, name);
		
		// Assigned after super() so this is the value the inherited field holds once construction
		// ends.
		this.type = AdUnitType.HEADLINE; 
	}
	
	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public boolean isShowAdvertiser() {
		return showAdvertiser;
	}

	public void setShowAdvertiser(boolean showAdvertiser) {
		this.showAdvertiser = showAdvertiser;
	}

	/**
	 * Never returns null, since the backing field is an int.
	 */
	public Integer getHeadlineModeDuration() {
		return headlineModeDuration;
	}
	
	public void setHeadlineModeDuration(int duration) {
		this.headlineModeDuration = duration;
	}
	
	@Override
	public HeadlineContainer getContainer(Context context, String requestId) {
				
		// Creates a new container on each call, handing it this placement object itself rather
		// than copies of its settings.
		return new HeadlineContainer(context, this, requestId);
	}
	
	public Integer getTitleInfeedColor() {
		return titleInfeedColor;
	}

	public void setTitleInfeedColor(int titleInfeedColor) {
		this.titleInfeedColor = titleInfeedColor;
	}

	public Integer getBackgroundInfeedColor() {
		return backgroundInfeedColor;
	}

	public void setBackgroundInfeedColor(int backgroundInfeedColor) {
		this.backgroundInfeedColor = backgroundInfeedColor;
	}

	public Integer getBackgroundHeadlineColor() {
		return backgroundHeadlineColor;
	}

	public void setBackgroundHeadlineColor(int backgroundHeadlineColor) {
		this.backgroundHeadlineColor = backgroundHeadlineColor;
	}

	public Integer getTitleHeadlineColor() {
		return titleHeadlineColor;
	}

	public void setTitleHeadlineColor(int titleHeadlineColor) {
		this.titleHeadlineColor = titleHeadlineColor;
	}

	public Integer getAdvertiserNameInfeedColor() {
		return advertiserNameInfeedColor;
	}

	public void setAdvertiserNameInfeedColor(int advertiserNameInfeedColor) {
		this.advertiserNameInfeedColor = advertiserNameInfeedColor;
	}

	public Integer getAdvertiserNameHeadlineColor() {
		return advertiserNameHeadlineColor;
	}

	public void setAdvertiserNameHeadlineColor(int advertiserNameHeadlineColor) {
		this.advertiserNameHeadlineColor = advertiserNameHeadlineColor;
	}

	public Integer getButtonBackgroundInfeedColor() {
		return buttonBackgroundInfeedColor;
	}

	public void setButtonBackgroundInfeedColor(int buttonBackgroundInfeedColor) {
		this.buttonBackgroundInfeedColor = buttonBackgroundInfeedColor;
	}

	public Integer getButtonBackgroundHeadlineColor() {
		return buttonBackgroundHeadlineColor;
	}

	public void setButtonBackgroundHeadlineColor(int buttonBackgroundHeadlineColor) {
		this.buttonBackgroundHeadlineColor = buttonBackgroundHeadlineColor;
	}

	public Integer getButtonTextInfeedColor() {
		return buttonTextInfeedColor;
	}

	public void setButtonTextInfeedColor(int buttonTextInfeedColor) {
		this.buttonTextInfeedColor = buttonTextInfeedColor;
	}

	public Integer getButtonTextHeadlineColor() {
		return buttonTextHeadlineColor;
	}

	public void setButtonTextHeadlineColor(int buttonTextHeadlineColor) {
		this.buttonTextHeadlineColor = buttonTextHeadlineColor;
	}

	public Integer getButtonContourInfeedColor() {
		return buttonContourInfeedColor;
	}

	public void setButtonContourInfeedColor(int buttonContourInfeedColor) {
		this.buttonContourInfeedColor = buttonContourInfeedColor;
	}

	public Integer getButtonContourHeadlineColor() {
		return buttonContourHeadlineColor;
	}

	public void setButtonContourHeadlineColor(int buttonContourHeadlineColor) {
		this.buttonContourHeadlineColor = buttonContourHeadlineColor;
	}

	/**
	 * May return null when no swipe-off line color was set.
	 */
	public Integer getSwipeOffLineColor() {
		return swipeOffLineColor;
	}


	public void setSwipeOffLineColor(int swipeOffLineColor) {
		this.swipeOffLineColor = swipeOffLineColor;
	}

	/**
	 * Only forwards to the inherited newORTBRequest, passing the response string and listener
	 * through unchanged.
	 */
	public void loadHeadlineFromORTB(String response, OnORTBLoadListener listener) {
		newORTBRequest(response, listener);
	}
}
