/*
 * Builds interstitial ad units from ad JSON and drives their display inside the SDK's interstitial
 * activities. create gives AdUnitFactory a mediated constructor and createAdUnit, which picks the
 * HTML or video variant by the "subtype" field. InterstitialHtml shows its container layout in a
 * DioInterstitialActivity and keeps Back disabled until the container allows closing. It records
 * the impression when the container opens. InterstitialVideo plays in a
 * DioVideoInterstitialActivity and finishes it on skip, on click or after completion, or replaces
 * the video with an end card that has its own close button.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioInterstitialActivity;
import com.calsavex.ads.DioVideoInterstitialActivity;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.VideoPlayer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterstitialAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.mediation.MediatedInterstitial;
import com.calsavex.ads.tools.MessageLogger;
import com.iab.omid.library.displayio.adsession.media.Position;
import com.iab.omid.library.displayio.adsession.media.VastProperties;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Interstitial {
	static AdUnit create(JSONObject adData) {
		return AdUnitFactory.createWithMediationCheck(adData, MediatedInterstitial::new, Interstitial::createAdUnit);
	}

	private static AdUnit createAdUnit(JSONObject adData) {
		final Controller controller = Controller.getInstance();
		// Without a Controller context no unit is built. A missing subtype reads as an empty
		// string and, like any subtype other than "html" or "video", falls through to null.
		if (controller.getContext() != null) {
			switch (adData.optString("subtype")) {
				case "html":
					return new InterstitialHtml(adData);
				case "video":
					return new InterstitialVideo(adData);
			}
		}

		return null;
	}

	public static class InterstitialHtml extends HtmlAd implements InterstitialAdInterface {

		/**
		 * These close-button settings are read once in the constructor, with these defaults:
		 * countdown 5, click area 44, location "top_left", contour hide 0 and transparency 0. The
		 * class only exposes them through getters.
		 */
		private final int xButtonCountdown;
		private final int xButtonClickAreaSize;
		private final String xButtonLocation;
		private final int xButtonContourHide;
		private final int xButtonTransparency;

		public InterstitialHtml(JSONObject adData) {
			super(adData);
			adUnitType = AdUnitType.INTERSTITIAL;
			xButtonCountdown = adData.optInt("xButtonCountdown", 5);
			xButtonClickAreaSize = adData.optInt("xButtonClickAreaSize", 44);
			xButtonContourHide = adData.optInt("xButtonContourHide", 0);
			xButtonTransparency = adData.optInt("xButtonTransparency", 0);
			xButtonLocation = adData.optString("xButtonLocation", "top_left");
		}

		@Override
		protected void createAdView(Context context) throws AdViewException {
			// The context is held weakly. renderComponents must run before the null check below,
			// because that check reads the container layout and the web view.
			this.context = new WeakReference<>(context);
			renderComponents();

			// The layout and the web view must both exist. Otherwise AdViewException is thrown
			// (showAd reports onFailedToShow), so configureAdContainer never runs on a half-built
			// ad.
			if (container.getLayout() == null || webView == null) {
				String msg =
					"Mraid html ad failed to show for placement " + placementId;
				Controller.getInstance().logMessage(msg, MessageLogger.DEBUG, "DIO_SDK");
				throw new AdViewException();
			}

			configureAdContainer();
		}

		@Override
		protected void scaleWebView() {
			// The initial scale is the device's pixel height as a percent of the ad height. For
			// example, a 1920 px screen with the default height of 480 gives 1920 / 480 * 100 =
			// 400.
			double scale = Controller.getInstance().deviceDescriptor.getPxHeight() / (double) getHeight() * 100;
			scale = Math.round(scale);

			final int ratio = (int) scale;
			// A negative ratio, which comes from a negative ad height, leaves the web view at its
			// default scale. A ratio of 0 is still applied.
			if (ratio >= 0) {
				webView.setInitialScale(ratio);
			}
		}

		@Override
		public void closeAd() {
			super.closeAd();
		}

		@Override
		public void activityPaused() {
			// Lifecycle calls are forwarded only while a container exists, because the container
			// can already be released when they arrive.
			if (container != null) {
				container.activityPaused();
			}
		}

		@Override
		public void activityResumed() {
			if (container != null) {
				container.activityResumed();
			}
		}

		@Override
		protected void redirect(String url) {
			// The interstitial activity finishes before the base class handles the URL, so the ad
			// screen does not stay behind the redirect target.
			activity.finish();
			super.redirect(url);
		}

		@Override
		public void render(Context context) throws DioSdkInternalException {
			// The context must be a DioInterstitialActivity; any other context makes this cast
			// throw ClassCastException.
			activity = (DioInterstitialActivity) context;
			this.context = new WeakReference<>(context);

			// An ad that has not loaded only logs either no fill (when a fallback was triggered)
			// or not ready, and then finishes the activity it was given.
			if (!loaded) {
				if (fallbackTriggered) {
					Controller.getInstance().logMessage("Mraid html ad has no fill in placement " + placementId, MessageLogger.DEBUG, "DIO_SDK");
				} else {
					Controller.getInstance().logMessage("Mraid html ad is not yet ready in placement " + placementId, MessageLogger.DEBUG, "DIO_SDK");
				}
				activity.finish();

				return;
			}

			final View adLayout = container.getLayout();
			// A view can have only one parent, so a layout still attached from an earlier render
			// is detached before it becomes the activity content.
			if (adLayout.getParent() != null) {
				((ViewGroup) adLayout.getParent()).removeView(adLayout);
			}

			if (activity == null) return;

			activity.setContentView(adLayout);
			// Orientation changes re-report the ad's size and exposure. Back stays disabled until
			// CloseEnabledListener turns it on.
			activity.setOnOrientationChangeListener(new OrientationChangeListener(this));
			activity.setBackEnabled(false);
		}

		/**
		 * Called from createAdView only after the layout and web view exist. It wires the close,
		 * open and close-enabled callbacks and frames the contained view with a 15 dp margin, 3 dp
		 * padding and a white rounded background.
		 */
		public void configureAdContainer() {
			container.setOnCloseListener(new Container.OnCloseListener() {
				@Override
				public void onClose() {
					// A close from the container marks the ad as not viewable and hidden before
					// calling closeAd, the same steps ViewKeyListener takes for Back.
					setViewable(false);
					setContainerState("hidden");
					closeAd();
				}
			});

			final View containedView = container.getContainedView();
			// With no contained view the ad is closed at once, and the open and close-enabled
			// listeners below are not set.
			if (containedView == null) {
				closeAd();
				return;
			}

			final int margin = 15;
			int px = dpToPx(margin);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			);
			layoutParams.setMargins(px, px, px, px);
			containedView.setLayoutParams(layoutParams);

			px = dpToPx(3);
			containedView.setPadding(px, px, px, px);
			GradientDrawable gd = new GradientDrawable();
			// The corner radius is in raw pixels, unlike the margin and padding, which are
			// converted from dp.
			gd.setCornerRadius(15);
			gd.setColor(Color.WHITE);
			containedView.setBackground(gd);

			container.setOnOpenListener(new Container.OnOpenListener() {
				@Override
				public void onOpen() {
					// On open, the impression is recorded and MRC viewability tracking starts on
					// the contained view for the display duration. collectAndTriggerEvent(100)
					// then runs 100 ms later on the same looper.
					markImpressed();
					registerMRCImpression(containedView, HtmlAd.MRC_DISPLAY_VIEWABLE_DURATION);

					Handler handler = new Handler();
					handler.postDelayed(() -> {
						// the container may already be released when this runs
						if (container != null) {
							collectAndTriggerEvent(100);
						}
					}, 100);
				}
			});

			container.setOnCloseEnabledListener(new CloseEnabledListener(this));
		}

		@Override
		public void close() {
			// The web view is destroyed after the base close. The null check covers an ad whose
			// web view was never created.
			super.close();
			if (webView != null) {
				webView.destroy();
			}
		}

		@Override
		public void detachActivityRefs() {
			// The layout is detached only after an impression; an ad that was never impressed
			// keeps its layout while the base class drops the activity references.
			if (isImpressed()) {
				detachLayout();
			}

			super.detachActivityRefs();
		}

		@Override
		public String getCurrentAppOrientation() {
			final JSONObject result = new JSONObject();

			String orientation = "portrait";
			boolean locked = false;

			if (activity != null) {
				switch (activity.getOrientation()) {
					case Configuration.ORIENTATION_LANDSCAPE:
						orientation = "landscape";
						break;
					case Configuration.ORIENTATION_PORTRAIT:
						orientation = "portrait";
						break;
				}

				if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
					&& activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
					locked = true;
				}
			}

			try {
				result.put("orientation", orientation);
				result.put("locked", locked);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result.toString();
		}

		@Override
		public String getActivityType() {
			return "translucent";
		}

		@Override
		protected void getScreenCapture(final ScreenCaptureListener listener) {
			// The base screen capture is delayed by 1000 ms; new Handler() needs the calling
			// thread to have a Looper.
			Handler handler = new Handler();
			handler.postDelayed(() -> InterstitialHtml.super.getScreenCapture(listener), 1000);
		}

		@Override
		public int getWidth() {
			// A width or height of 0 means unset and gives a 320 x 480 default, which scaleWebView
			// also uses.
			if (width == 0) {
				return 320;
			}

			return width;
		}

		@Override
		public int getHeight() {
			if (height == 0) {
				return 480;
			}

			return height;
		}

		public int getXButtonCountdown() {
			return xButtonCountdown;
		}

		public int getXButtonClickAreaSize() {
			return xButtonClickAreaSize;
		}

		public String getXButtonLocation() {
			return xButtonLocation;
		}

		public int getXButtonContourHide() {
			return xButtonContourHide;
		}

		public int getXButtonTransparency() {
			return xButtonTransparency;
		}

	}

	public static class InterstitialVideo extends VideoAd implements InterstitialAdInterface {

		private final int skipAfter;

		public InterstitialVideo(JSONObject adata) {
			super(adata);
			adUnitType = AdUnitType.INTERSTITIAL;
			// skipAfter defaults to 5 when "skippableIn" is missing and is compared directly with
			// mediaDuration.
			skipAfter = adata.optInt("skippableIn", 5);
		}

		private boolean isSkippable() {
			// Skippable only when the ad is not rewarded and the skip delay is shorter than the
			// media. For example, skipAfter 5 with a duration of 15 is skippable; with a duration
			// of 5 it is not.
			return rewarded != 1 && skipAfter < mediaDuration;
		}

		@Override
		protected void setVideoFeatures() {
			boolean showSoundControl = true;
			// The sound control stays shown when the placement lookup throws DioSdkException.
			try {
				showSoundControl = Controller.getInstance().getPlacement(getPlacementId()).isShowSoundControl();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}

			player.setSkippable(isSkippable());
			player.setSkipAfter(skipAfter);
			player.setShowSoundControl(showSoundControl);
			player.setShowTimer(true);
		}

		@Override
		public void activityPaused() {
			PowerManager powerManager = (PowerManager) context.get().getSystemService(Context.POWER_SERVICE);
			// The player is paused only while the screen is interactive, so a pause caused by the
			// screen turning off leaves playback running.
			boolean isScreenOn = powerManager.isInteractive();

			if (player != null && isScreenOn) {
				player.pause();
			}
		}

		@Override
		public void activityResumed() {
			if (player != null) {
				player.resume();
			}
		}

		@Override
		public void render(Context context) throws DioSdkInternalException {
			// When offline, only the error listener is notified, and the activity fields and
			// player are left untouched.
			if (!Controller.getInstance().isOnline()) {
				errorListener.onError();
				return;
			}
			this.context = new WeakReference<>(context);
			activity = (DioVideoInterstitialActivity) context;

			player.render(context);
			addOmAdSession();

			try {
				activity.setBackEnabled(false);

				player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
					@Override
					public void onComplete() {
						final Runnable action = () -> {
							if (activity != null) {
								activity.finish();
							}
						};

						// With an end card, this listener removes itself and the end card replaces
						// the video. Without one, the activity finishes 1.5 s after completion, and
						// its onDestroy closes the ad once the interstitial lock is free.
						if (isEndCardAvailable()) {
							// The listener is removed before the swap so that a later completion
							// from the player does not run it again.
							player.removeOnCompleteListener(this);
							replaceVideoWithEndcard();
						} else {
							Handler handler = new Handler();
							handler.postDelayed(action, 1500);
						}
					}
				});

				player.addOnSkipListener(new VideoPlayer.OnSkipListener() {
					@Override
					public void onSkip() {
						if (activity != null) {
							activity.finish();
						}
					}
				});

				View playerView = player.getView();
				playerView.setBackgroundColor(Color.BLACK);

				// The player view is detached from any earlier parent so it can become the
				// activity content.
				if (playerView.getParent() != null) {
					((ViewGroup) playerView.getParent()).removeView(playerView);
				}

				activity.setContentView(playerView);
				player.addOnStartListener(new BaseMediaPlayer.OnStartListener() {
					@Override
					public void onStart() {
						// The impression is counted when playback starts, not when the view is
						// set.
						markImpressed();
						registerMRCImpression(playerView, VideoAd.MRC_VIDEO_VIEWABLE_DURATION);
					}
				});

				player.addOnClickListener(new VideoPlayer.OnClickListener() {
					@Override
					public void onClick() {
						// A click finishes the activity only for a non-rewarded ad; clicks on a
						// rewarded video do nothing here.
						if (rewarded != 1) {
							activity.finish();
						}
					}
				});
			} catch (Exception e) {
				// Any exception while wiring the activity is printed and reported through
				// errorListener when one is set.
				e.printStackTrace();
				if (errorListener != null) {
					errorListener.onError();
				}
			}
		}

		@Override
		protected void triggerOmLoadedEvent() {
			// No OM session means no loaded event is sent.
			if (omAdSession == null) {
				return;
			}

			VastProperties vastProperties;

			if (isSkippable()) {
				// The VAST properties follow isSkippable, using skipAfter as the skip offset, with
				// autoplay on and a standalone position.
				vastProperties = VastProperties.createVastPropertiesForSkippableMedia(skipAfter, true, Position.STANDALONE);
			} else {
				vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
			}

			omAdEvents.loaded(vastProperties);
			Log.i("DIO_SDK", "OM loaded event");
		}

		@Override
		protected void replaceVideoWithEndcard() {
			super.replaceVideoWithEndcard();
			// The player's layout is cleared and playback stopped before the end card and close
			// button are added to the same layout.
			final RelativeLayout container = player.getView();
			container.removeAllViews();
			player.stop();

			final View endCardView = endCard.getView();

			final GradientDrawable closeButtonBackground = new GradientDrawable();
			closeButtonBackground.setShape(GradientDrawable.OVAL);
			closeButtonBackground.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
			closeButtonBackground.setColor(Color.GRAY);
			// An alpha of 50 out of 255 makes the grey circle about 20 percent opaque behind the
			// white "X" and its 1 dp white outline.
			closeButtonBackground.setAlpha(50);
			closeButtonBackground.setStroke(dpToPx(1), Color.WHITE);

			final TextView closeButton = new TextView(container.getContext());
			closeButton.setText("X");
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			closeButton.setTextColor(Color.WHITE);

			closeButton.setBackground(closeButtonBackground);
			closeButton.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(dpToPx(34), dpToPx(34));
			closeButtonParams.topMargin = dpToPx(10);
			closeButtonParams.rightMargin = dpToPx(10);
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			closeButton.setLayoutParams(closeButtonParams);
			// Tapping the close button only finishes the activity; closing the ad is left to the
			// activity's own teardown.
			closeButton.setOnClickListener(v -> {
				if (activity != null) {
					activity.finish();
				}
			});

			Handler handler = new Handler();
			// The end card is inserted at index 0 so it sits beneath later children such as the
			// close button, and it fades in over 1000 ms.
			handler.post(() -> {
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(1000);
				endCardView.setAnimation(anim);
				container.addView(endCardView, 0);
			});

			handler = new Handler();
			// The close button is added 1000 ms after the end card is posted and fades in over 500
			// ms, at 34 dp in the top-right corner.
			handler.postDelayed(() -> {
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(500);
				closeButton.setAnimation(anim);
				container.addView(closeButton);
			}, 1000);
		}

		@Override
		protected void getScreenCapture(final ScreenCaptureListener listener) {
			// The base screen capture is deferred by one second, as in InterstitialHtml.
			Handler handler = new Handler();
			handler.postDelayed(() -> InterstitialVideo.super.getScreenCapture(listener), 1000);
		}

		@Override
		public int getWidth() {
			// The video uses the same 320 x 480 default when its width or height is 0.
			if (width == 0) {
				return 320;
			}

			return width;
		}

		@Override
		public int getHeight() {
			if (height == 0) {
				return 480;
			}

			return height;
		}

	}
}
