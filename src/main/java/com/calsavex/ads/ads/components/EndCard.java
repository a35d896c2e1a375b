/*
 * Shows an HTML end card as a full-screen interstitial, reading its markup, click URL, size and
 * impression beacons from the endCard object of the ad data. The constructor copies the markup and
 * click URL back onto the top-level data under the keys markup and clickTracking. showAd finishes
 * the hosting Activity when nothing is loaded or rendering fails; otherwise it makes the window
 * background transparent and locks the orientation. Opening the container starts measurement and
 * marks the impression, and markImpressed keeps the beacons from firing twice.
 */
package com.calsavex.ads.ads.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Interstitial;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndCard extends Interstitial.InterstitialHtml {
	public static final String TAG = "END_CARD";
	public static final int SHOW_CLOSE_BUTTON_COUNTDOWN_IN_MILLIS = 5000;
	private String markup;
	private String clickUrl;
	private List<String> impressions = new ArrayList<>();
	private int width;
	private int height;

	/**
	 * A missing endCard object or impressions array throws and is printed. Fields parsed before
	 * the failure keep their values, and the rest keep their defaults. Missing markup or click URL
	 * becomes an empty string, and a missing w or h becomes 0.
	 */
	private void parseData(String placementId, JSONObject data) {
		try {
			JSONObject endCardData = data.getJSONObject("endCard");

			requestId = placementId;
			markup = endCardData.optString("markup", "");
			clickUrl = endCardData.optString("clickUrl", "");
			width = endCardData.optInt("w", 0);
			height = endCardData.optInt("h", 0);
			JSONArray impressionsData = endCardData.getJSONArray("impressions");
			for (int i = 0; i < impressionsData.length(); i++) {
				String url = impressionsData.getString(i);
				impressions.add(url);
			}

			Log.d(TAG, "EndCard Initialized");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "EndCard Initialize Error    ");
		}
	}

	/**
	 * parseData runs after the superclass constructor, so the values it writes to inherited fields
	 * such as requestId replace any the superclass assigned.
	 */
	public EndCard(String placementId, JSONObject data ,JSONObject jsonPlacement) {
		super(placementId, data, jsonPlacement);
		parseData(placementId, data);

		try {
			data.put("markup",markup);
			data.put("clickTracking", clickUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The context must be an Activity, since it is cast for finish and for window access.
	 * renderComponents runs before render, and the orientation is locked only after rendering
	 * succeeds.
	 */
	@Override
	public void showAd(Context activity) {
		if(!this.loaded) {
			Log.d(TAG, "EndCard is not loaded, skipping EndCard ");
			((Activity)activity).finish();
			return;
		}

		this.context = new WeakReference<>(activity);

		renderComponents();


		 try {
	            render(activity);

	            Window window = ((Activity) this.activity).getWindow();
	            window.setBackgroundDrawable(new ColorDrawable(0));
	            lockOrientation(this.activity);

	        } catch (DioSdkInternalException e) {
	            e.printStackTrace();
	            ((Activity) activity).finish();
	        }
	}

	/**
	 * Zero padding, no rotation, and a close button enabled after the 5000 ms countdown. Closing
	 * hides and closes the ad. Opening starts the OM session with the close button as a friendly
	 * obstruction, marks the impression, and registers an MRC impression check with 1000 as its
	 * second argument.
	 */
	@Override
	public void setupContainerFeatures() {
		this.container.setFeature("closeButton", true);
		this.container.setFeature("rotate", false);
		this.container.setFeature("mraidAd", true);
		this.container.setOption("paddingY", 0);
		this.container.setOption("paddingX", 0);
		this.container.setOption("closeButtonDelay", SHOW_CLOSE_BUTTON_COUNTDOWN_IN_MILLIS);
		int padding = AdUnit.dpToPx(5);

		((View) this.container.getLayout()).setBackgroundColor(Color.BLACK);

		this.container.setOnCloseListener(new Container.OnCloseListener() {
			@Override
			public void onClose() {
				setViewable(false);
				setContainerState("hidden");
				closeAd();
			}
		});

		this.container.setOnOpenListener(new Container.OnOpenListener() {
			@Override
			public void onOpen() {
				setOmAdSession(webView, new View[]{container.getCloseButtonContainedView()});
				markImpressed();
				registerMRCImpression(container.getContainedView(), 1000);
			}
		});

		this.container.setOnCloseEnabledListener(new CloseEnabledListener(this));

		View framedView = this.container.getContainedView();

		if (framedView != null) {
			framedView.setPadding(padding, padding, padding, padding);

			// View.setBackground exists only from API 16, so older devices keep the padding but
			// get no rounded gradient frame.
			if (Build.VERSION.SDK_INT >= 16) {
				GradientDrawable gd =
						new GradientDrawable(GradientDrawable.Orientation.TL_BR,
								new int[]{Color.parseColor("#AAAAAA"), Color.parseColor("#DDDDDD")});
				gd.setCornerRadius(15);
				gd.setStroke(3, Color.parseColor("#000000"));
				gd.setColor(Color.WHITE);
				framedView.setBackground(gd);
			}
		}
	}

	public String getMarkup() {
		return markup;
	}

	/**
	 * Portrait keeps a user-rotatable portrait lock, so either way up is allowed. Any other value,
	 * including undefined, becomes a user-rotatable landscape lock.
	 */
	public void lockOrientation(Activity activity) {
		int currentScreenOrientation = activity.getResources().getConfiguration().orientation;
		if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		}
	}

	/**
	 * Clears the lock set by lockOrientation so the Activity follows the system default again.
	 */
	public void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Only the first call records the open time, fires the beacons, reports to OM and notifies the
	 * listener; later calls return at once.
	 */
	@Override
	public void markImpressed() {

		if (this.impressed) {
			return;
		}

		Log.d(TAG, "Impression event on placement " + this.placementId);

		this.openTime = System.currentTimeMillis();
		this.impressed = true;

		callImpBeacon();
		OmController.getInstance().impressionOccured(omAdSession, omAdEvents);

		if (this.eventListener != null) {
			this.eventListener.onShown(this);
		}
	}

	/**
	 * Fires every parsed impression URL; an empty list only logs a warning to the controller.
	 */
	@Override
	protected void callImpBeacon() {
		if (this.impressions.size() > 0) {
			for (String impression: this.impressions) {
				AdUnit.callBeacon(impression);
				Log.d(TAG, "Calling beacon for impression:  " + impression);
			}
		} else {
			Controller.getInstance().logError("No impression beacon for endCard found", ErrorLevel.ErrorLevelWarning);
		}
	}

	/**
	 * Only the adLoad metric is suppressed for the end card, and every other flag goes to the
	 * superclass.
	 */
	@Override
	protected void callMetricTracking(String flag) {
//        no beacons pass for endCard
		if(flag.equals("adLoad")) {
			Log.d(TAG, "Calling "+flag+" method on EndCard (no beacon)");
		} else {
			super.callMetricTracking(flag);
		}

	}

	/**
	 * Overwrites the click URL and markup with fixed test values, leaving the impressions and size
	 * as parsed.
	 */
	public void initTestEndCard() {
		this.clickUrl = "https://publisher.example";
		this.markup = "<img src=\"data:image/png,creative\" style=\"display:none\" onerror=\"(function (a) {\n var m = document.createElement('script');\n m.src = 'mraid.js';\n a.parentNode.insertBefore(m, a);\n var s = document.createElement('script');\n s.src = 'https://creative.example?g=38542&r='+Math.round(Math.random()*99999);\n s.async = true;\n a.parentNode.insertBefore(s, a);\n })(this);\"/>";
	}

}
