/*
 * Handles the Back key on the web view once closing is enabled. On key down it marks the ad as not
 * viewable and hidden, closes it and consumes the event; all other keys pass through.
 */
package com.calsavex.ads.ads;

import android.view.KeyEvent;
import android.view.View;

class ViewKeyListener implements View.OnKeyListener {
	final CloseEnabledListener listener;

	ViewKeyListener(CloseEnabledListener l) {
		listener = l;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				listener.htmlAd.setViewable(false);
				listener.htmlAd.setContainerState("hidden");
				listener.htmlAd.closeAd();
				return true;
			}
		}
		return false;
	}
}
