/*
 * Runs once after the next layout pass that follows an orientation change. It unregisters itself,
 * converts the layout's size and position from pixels to dp, and sends them to the HTML ad as a
 * sizeChange event and then an exposureChange event.
 */
package com.calsavex.ads.ads;

import android.view.ViewTreeObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final OrientationChangeListener listener;

	GlobalLayoutListener(OrientationChangeListener l) {
		listener = l;
	}

	@Override
	public void onGlobalLayout() {

		if (listener.htmlAd.container.getLayout() == null) return;
		// The listener removes itself before doing any work, so later layout passes do not repeat
		// the events; OrientationChangeListener registers a new instance on each orientation
		// change.
		listener.htmlAd.container.getLayout().getViewTreeObserver().removeGlobalOnLayoutListener(this);

		JSONArray size = new JSONArray();
		final int width = listener.htmlAd.container.getDpFromPx(listener.htmlAd.container.getLayout().getWidth());
		final int height = listener.htmlAd.container.getDpFromPx(listener.htmlAd.container.getLayout().getHeight());

		size.put(width);
		size.put(height);

		listener.htmlAd.triggerEvent("sizeChange", size);

		JSONArray exposure = new JSONArray();
		// The exposure array starts with 100 and is followed by a rectangle that is the whole
		// layout in dp.
		exposure.put(100);

		try {
			JSONObject exposedDimension = new JSONObject();

			int realX = listener.htmlAd.container.getDpFromPx(listener.htmlAd.container.getLayout().getLeft());
			int realY = listener.htmlAd.container.getDpFromPx(listener.htmlAd.container.getLayout().getTop());

			exposedDimension.put("x", realX);
			exposedDimension.put("y", realY);
			exposedDimension.put("width", width);
			exposedDimension.put("height", height);

			exposure.put(exposedDimension);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listener.htmlAd.triggerEvent("exposureChange", exposure);
	}
}
