/*
 * Builds headline ad units from ad JSON. createAd picks a video or HTML unit by subtype, and both
 * units wrap their content in a HeadlineCoverLayout that createHeadlineLayout styles from the
 * placement's texts and colours. For each unit, render must run before getView, which throws until
 * the cover layout exists and is expanded. The video unit downloads its media in preload, reads
 * the real pixel size there, and sizes the cover from it in render; a ViewabilityMeasurer then
 * drives pause, resume and impressions. finishHeadlineSession closes a unit and detaches its
 * layout from its parent.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HeadLineAdInterface;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.containers.HeadlineCoverLayout;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.placements.HeadlinePlacement;
import com.calsavex.ads.tools.FileLoader;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Headline {

	/**
	 * Height in dp of the footer strip below the ad area; render converts it with dpToPx and adds
	 * it to the layout height. It is public, static and not final, so a change affects every later
	 * render.
	 */
	public static int FOOTER_HEIGHT = 60;
	
	/**
	 * The bar's id is taken from a string resource, which is why the ResourceType lint is
	 * suppressed; HeadlineVideoCompletionListener finds the bar by that same id to hide it.
	 */
	@SuppressLint("ResourceType")
	protected static ProgressBar createProgressBar() {
		Context context = Controller.getInstance().getContext();
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setId(R.string.videoProgressBar);
		progressBar.setBackgroundColor(Color.TRANSPARENT);
		// Progress tint lists exist from API 21; older devices instead tint the indeterminate
		// drawable with a MULTIPLY colour filter.
		if (Build.VERSION.SDK_INT >= 21) {
			progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
		} else {
			progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		}
		return progressBar;
	}

	/**
	 * Returns a HeadlineVideo for subtype "video", a HeadlineHtml for "html", and null otherwise,
	 * including a missing key, since optString then yields an empty string; callers must handle
	 * the null.
	 */
	static AdUnit createAd(JSONObject adData) {
		String adSubType = adData.optString("subtype");

		switch (adSubType) {
			case "video":
				return new HeadlineVideo(adData);
			case "html":
				return new HeadlineHtml(adData);
		}

		return null;
	}

	/**
	 * Inflates the headline layout and applies the placement's text and colours; wherever a colour
	 * getter returns null, the inflated default stays.
	 */
	private static HeadlineCoverLayout createHeadlineLayout(String placementId, String advertiserName, boolean isHeadlineMode, boolean isAllowSwipeOff) {
		HeadlineCoverLayout headlineLayout = (HeadlineCoverLayout) LayoutInflater.from(Controller.getInstance().getContext()).inflate(R.layout.headline_ad_layout, null);
		headlineLayout.initChildren();
		headlineLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		HeadlinePlacement placement = null;
		// If the placement lookup throws, the layout is returned inflated and sized but with no
		// titles, button text, colours or mode flags applied.
		try {
			placement = (HeadlinePlacement) (Controller.getInstance().getPlacement(placementId));
		} catch (DioSdkException e) {
			e.printStackTrace();
			return headlineLayout;
		}

		String titleText = placement.getTitleText();
		String buttonText = placement.getButtonText();
		boolean showAdvertiser = placement.isShowAdvertiser();

		headlineLayout.setHeadlineMode(isHeadlineMode);
		headlineLayout.setAllowSwipeOff(isAllowSwipeOff);

		if (placement.getTitleInfeedColor() != null) {
			((TextView) headlineLayout.findViewById(R.id.title_infeed_text)).setTextColor(placement.getTitleInfeedColor());
		}
		((TextView) headlineLayout.findViewById(R.id.title_infeed_text)).setText(titleText);

		if (placement.getTitleHeadlineColor() != null) {
			((TextView) headlineLayout.findViewById(R.id.title_headline_text)).setTextColor(placement.getTitleHeadlineColor());
		}
		((TextView) headlineLayout.findViewById(R.id.title_headline_text)).setText(titleText);

		// The advertiser name appears only when the placement enables it and the name is
		// non-empty; the infeed text is made visible here, while the headline text only gets the
		// name and keeps its inflated visibility.
		if (showAdvertiser && !advertiserName.isEmpty()) {
			//advertiser infeed text.
			TextView advertiserInfeedText = headlineLayout.findViewById(R.id.advertiser_infeed_text);
			advertiserInfeedText.setText(advertiserName);
			advertiserInfeedText.setVisibility(View.VISIBLE);
			if (placement.getAdvertiserNameInfeedColor() != null) {
				advertiserInfeedText.setTextColor(placement.getAdvertiserNameInfeedColor());
			}
			//advertiser headline text.
			TextView advertiserHeadlineText = headlineLayout.findViewById(R.id.advertiser_headline_text);
			advertiserHeadlineText.setText(advertiserName);
			if (placement.getAdvertiserNameHeadlineColor() != null) {
				advertiserHeadlineText.setTextColor(placement.getAdvertiserNameHeadlineColor());
			}
		}

		TextView buttonInFeedText = (TextView) headlineLayout.findViewById(R.id.button_infeed_text);
		if (placement.getButtonTextInfeedColor() != null) {
			buttonInFeedText.setTextColor(placement.getButtonTextInfeedColor());
		}
		// Both buttons get a rounded rectangle with 3dp corners and a 2dp outline, defaulting to a
		// transparent fill and a white outline when the placement gives no colour.
		GradientDrawable infeedBtnBG = new GradientDrawable();
		infeedBtnBG.setShape(GradientDrawable.RECTANGLE);
		infeedBtnBG.setCornerRadius(AdUnit.dpToPx(3));
		if (placement.getButtonBackgroundInfeedColor() != null) {
			infeedBtnBG.setColor(placement.getButtonBackgroundInfeedColor());
		} else {
			infeedBtnBG.setColor(Color.TRANSPARENT);
		}
		if (placement.getButtonContourInfeedColor() != null) {
			infeedBtnBG.setStroke(AdUnit.dpToPx(2), placement.getButtonContourInfeedColor());
		} else {
			infeedBtnBG.setStroke(AdUnit.dpToPx(2), Color.WHITE);
		}
		buttonInFeedText.setBackgroundDrawable(infeedBtnBG);
		buttonInFeedText.setText(buttonText);

		TextView buttonHeadlineText = (TextView) headlineLayout.findViewById(R.id.button_headline_text);
		if (placement.getButtonTextHeadlineColor() != null) {
			buttonHeadlineText.setTextColor(placement.getButtonTextHeadlineColor());
		}
		GradientDrawable headlineBtnBG = new GradientDrawable();
		headlineBtnBG.setShape(GradientDrawable.RECTANGLE);
		headlineBtnBG.setCornerRadius(AdUnit.dpToPx(3));
		if (placement.getButtonBackgroundHeadlineColor() != null) {
			headlineBtnBG.setColor(placement.getButtonBackgroundHeadlineColor());
		} else {
			headlineBtnBG.setColor(Color.TRANSPARENT);
		}
		if (placement.getButtonContourHeadlineColor() != null) {
			headlineBtnBG.setStroke(AdUnit.dpToPx(2), placement.getButtonContourHeadlineColor());
		} else {
			headlineBtnBG.setStroke(AdUnit.dpToPx(2), Color.WHITE);
		}
		buttonHeadlineText.setBackgroundDrawable(headlineBtnBG);
		buttonHeadlineText.setText(buttonText);


		if (placement.getSwipeOffLineColor() != null) {
			headlineLayout.findViewById(R.id.swipe_off_line).setBackgroundColor(placement.getSwipeOffLineColor());
		}

		Integer backgroundInfeedModeColor = placement.getBackgroundInfeedColor();
		Integer backgroundHeadlineModeColor = placement.getBackgroundHeadlineColor();
		// The TransitionDrawable holds the infeed background first and the headline background
		// second, so the layout can cross-fade between modes. A missing colour falls back to the
		// placement default, and when both are null the inflated background is kept.
		if (backgroundInfeedModeColor != null || backgroundHeadlineModeColor != null ) {
			ColorDrawable colorDrawable1, colorDrawable2;
			colorDrawable1 = new ColorDrawable(backgroundInfeedModeColor != null ? backgroundInfeedModeColor : HeadlinePlacement.DEFAULT_INFEED_MODE_BACKGROUND_COLOR);
			colorDrawable2 = new ColorDrawable(backgroundHeadlineModeColor != null ? backgroundHeadlineModeColor : HeadlinePlacement.DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR);
			Drawable[] drawables = new Drawable[]{colorDrawable1, colorDrawable2};
			TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
			headlineLayout.setBackgroundDrawable(transitionDrawable);
		}

		return  headlineLayout;
	}

	/**
	 * Video headline unit: preload downloads the media and records its pixel size, render builds
	 * the cover layout sized to that aspect ratio, and a viewability listener drives playback and
	 * impressions.
	 */
	public static class HeadlineVideo extends VideoAd implements InfeedAdInterface, HeadLineAdInterface {

		private final ViewabilityMeasurer viewabilityMeasurer;
		HeadlineCoverLayout headlineLayout;
		private int videoWidth;
		private int videoHeight;
		/**
		 * Read from the ad's "headline" integer, defaulting to 0; only the value 1 turns on
		 * headline mode.
		 */
		private final int headlineMode;

		public HeadlineVideo(JSONObject adData) {
			super(adData);

			this.adUnitType = AdUnitType.HEADLINE;
			this.headlineMode = adData.optInt("headline");

			this.viewabilityMeasurer = new ViewabilityMeasurer(50);
		}

		@Override
		public View getView() throws AdViewException {
			// Needs render to have run and the layout to be expanded; otherwise the caller gets
			// AdViewException.
			if (player == null || headlineLayout == null || headlineLayout.isCollapsed()) {
				throw new AdViewException();
			}

			// With a click URL, both mode buttons share one listener that redirects and reports a
			// click event to the player; without one the buttons are hidden.
			if (!clickUrl.isEmpty()) {
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						redirect(clickUrl);
						player.signalEvent("click");
					}
				};
				headlineLayout.infeedButton.setOnClickListener(clickListener);
				headlineLayout.headlineButton.setOnClickListener(clickListener);
			} else {
				headlineLayout.setHideButton(true);
			}


			return headlineLayout;
		}

		@Override
		public void render(Context context) throws DioSdkInternalException {
			this.context = new WeakReference<>(context);
			// Swipe-off is allowed whenever rewarded is not 1.
			headlineLayout = createHeadlineLayout(placementId, getAdvertiserName(), this.headlineMode == 1, this.rewarded != 1);
			ConstraintLayout coverLayout = headlineLayout.findViewById(R.id.reserved_for_ad);

			int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
			int screenWidth = Controller.getInstance().deviceDescriptor.getPxWidth();

			RelativeLayout.LayoutParams params;

			int neededHeight;
			// The height scales the video's aspect ratio to the full screen width. The metadata
			// size from preload is used when both sides were read, otherwise the ad's media data
			// size. For a 1280x720 video on a 1080-wide screen: 720 / 1280 * 1080 = 607.5,
			// truncated to 607.
			if (this.videoWidth != 0 && this.videoHeight != 0) {
				neededHeight = ((int) ((float)this.videoHeight / (float)this.videoWidth * screenWidth));
			} else {
				neededHeight = ((int) ((float)mediaData.getHeight() / (float)mediaData.getWidth() * screenWidth));
			}

			ConstraintLayout.LayoutParams cLP = (ConstraintLayout.LayoutParams) coverLayout.getLayoutParams();
			// Tall content is capped at a third of the screen height. On a 1080x1920 screen, a
			// 720x1280 video needs 1920, which exceeds both 1080 and 640. The ratio then becomes
			// "1080:640", the layout 640 plus the footer, and the player view wraps its content
			// and is centred horizontally.
			if (neededHeight > screenWidth && neededHeight > (screenHeight / 3)) {
				cLP.dimensionRatio = screenWidth + ":" + (screenHeight / 3);

				params = new RelativeLayout.LayoutParams(screenWidth, ((int) screenHeight / 3) + dpToPx(Headline.FOOTER_HEIGHT));

				ConstraintLayout.LayoutParams frlP = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				frlP.endToEnd = ConstraintSet.PARENT_ID;
				frlP.startToStart = ConstraintSet.PARENT_ID;
				player.getView().setLayoutParams(frlP);
			} else {
				// Otherwise the ad area keeps the exact scaled height, for example ratio
				// "1080:607" and a layout 607 pixels plus the footer tall.
				cLP.dimensionRatio = screenWidth + ":" + neededHeight;

				params = new RelativeLayout.LayoutParams(screenWidth, neededHeight + dpToPx(FOOTER_HEIGHT));
			}

			headlineLayout.setLayoutParams(params);

			// Index 0 puts the player beneath the cover's other children.
			coverLayout.addView(player.getView(), 0);
			player.addProgressBar(Headline.createProgressBar());

			// After the frameless setup, the video surface goes into the media-overlay Z layer
			// only in headline mode; the cast that follows assumes the player's video view is a
			// SurfaceView.
			player.setupLayoutForFrameless();

			((SurfaceView)player.getVideoView()).setZOrderMediaOverlay(headlineLayout.isHeadlineMode());
			beenRendered = true;

			viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
				@Override
				public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION pos) {
					// Playback follows a 50% visibility cutoff: above it the player is shown and
					// resumed if stopped, at or below it the player is paused. The impression is
					// marked when the visible share reaches impTrackingInView while not yet
					// impressed, and is then handed to the MRC check with 2000.
					boolean onScreen = percentage > 50;
					player.setVisible(onScreen);
					if (onScreen) {
						if (!impressed && percentage >= impTrackingInView) {
							markImpressed();
							registerMRCImpression(viewabilityMeasurer, 2000);
						}
						if (!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
							player.resume();
						}
					} else {
						if (player.isPlaying()) {
							player.pause();
						}
					}
				}
			});

			// Tracking starts only after the listener is attached, so the first measurement
			// already drives playback.
			viewabilityMeasurer.track(player.getView());

			playFromFile();
		}

		@Override
		public void preload(){
			// Invalid video data ends preload with an ErrorLoading error before any context or
			// loader is set up.
			if (!videoData.isValid()) {
				broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading,
						new Error("Invalid video data")));
				return;
			}

			this.context = new WeakReference<>(Controller.getInstance().getContext());

			renderAdComponents();

			FileLoader loader = new FileLoader(videoData.getVideoUrl());
			loader.setListener(new FileLoader.OnLoadedListener() {
						@Override
						public void onLoaded() {
							// Once downloaded, the file goes to the player, then its real width
							// and height are read from metadata for render. A read or parse
							// failure leaves both at 0, so render falls back to the media data
							// size.
							loaded = true;
							player.prepareVideo(loader.getUri(), onVideoPlayerPreparedListener);
							Log.i("DIO_SDK", "Media file loaded successfully");
							Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, "DIO_SDK");

							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(loader.getUri().toString());

								videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
								videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
							} catch (Exception e) {
								Log.i("DIO_SDK", "Can't get metadata from video");
								e.printStackTrace();
							} finally {
								try {
									// The retriever is released whether or not reading worked; a
									// failure to release is only logged.
									retriever.release();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onLoadError() {
							broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading,
									new Error("Error preloading media")));
						}
					});

			loader.exec();

			// The end card is fetched only when the ad has one with a resource; a failure is
			// logged and does not fail the preload.
			if (null != endCard && endCard.getResource() != null) {
				FileLoader endCardLoader = new FileLoader(endCard.getResource());
				endCardLoader.setListener(new FileLoader.OnLoadedListener() {
							@Override
							public void onLoaded() {
								endCard.setUri(endCardLoader.getUri());
								Log.i("DIO_SDK", "Endcard loaded successfully");
								Controller.getInstance().logMessage("Endcard loaded successfully", Log.DEBUG, "DIO_SDK");
							}

							@Override
							public void onLoadError() {
								Log.i("DIO_SDK", "Failed to preload endcardy");
								Controller.getInstance().logMessage("Failed to preload endcard", Log.DEBUG, "DIO_SDK");
							}
						});

				endCardLoader.exec();
			}

			// Runs as soon as the loaders' exec calls return, not from their success callbacks.
			callMetricAdLoad();
		}

		@Override
		protected void setVideoFeatures() {
			// Sound control defaults to shown when the placement cannot be fetched.
			boolean showSoundControll = true;
			try {
				showSoundControll = Controller.getInstance().getPlacement(getPlacementId()).isShowSoundControl();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			player.setFeature("soundControl", showSoundControll);
			player.setFeature("showProgress", true);
			player.setFeature("showTimer", false);
			player.setFeature("continuous", true);
			player.setFeature("viewabilityChange", true);
			// The completion listener either slides a collapsed layout away or restarts the video.
			player.addOnCompleteListener(new HeadlineVideoCompletionListener(this));
		}

		@Override
		public void close() {
			super.close();
			if (viewabilityMeasurer != null) {
				viewabilityMeasurer.stopTracking();
			}
			// Besides the base close, viewability tracking stops, so it can no longer pause or
			// resume the player, and the video view is suspended.
			player.getVideoView().suspend();
		}

		@Override
		public void finishHeadlineSession() {
			// The layout is detached from its parent after close; when it has no parent, the
			// cast-and-remove throws and the exception is only logged.
			close();
			try {
				((ViewGroup)headlineLayout.getParent()).removeView(headlineLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void leave() {
			if (headlineLayout == null) {
				return;
			}
			// Pauses only while the layout is expanded; a collapsed layout is left as it is.
			if (getPlayer() != null && !headlineLayout.isCollapsed() ) {
				getPlayer().pause();
			}
		}

		@Override
		protected void replaceVideoWithEndcard() {
			// The end card replaces the video only in infeed mode, and tracking stops first; in
			// headline mode the video stays.
			if (!headlineLayout.isHeadlineMode()) {
				viewabilityMeasurer.stopTracking();
				super.replaceVideoWithEndcard();
			}
		}

		@Override
		public int getWidth() {
			// Zero until preload has read the metadata, and it stays zero if that read fails.
			return this.videoWidth;
		}

		@Override
		public int getHeight() {
			return this.videoHeight;
		}

		@Override
		public boolean isHeadline() {
			return this.headlineMode == 1;
		}

		@Override
		public boolean isRewarded() {
			return this.rewarded == 1;
		}
	}

	/**
	 * HTML headline unit: render wraps the web container in the cover layout, and the container's
	 * open callback starts viewability tracking and impression handling.
	 */
	public static class HeadlineHtml extends HtmlAd implements InfeedAdInterface, HeadLineAdInterface {

		private final int headlineMode;
		private HeadlineCoverLayout headlineLayout;
		ViewabilityMeasurer viewabilityMeasurer;

		public HeadlineHtml(JSONObject adData) {
			super(adData);

			this.adUnitType =  AdUnitType.HEADLINE;
			this.headlineMode = adData.optInt("headline");

			// This measurer is replaced by one with threshold 20 when the container opens before
			// any impression.
			viewabilityMeasurer = new ViewabilityMeasurer(50);
		}

		@Override
		public void finishHeadlineSession() {
			close();
			try {
				((ViewGroup)headlineLayout.getParent()).removeView(headlineLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void close() {
			super.close();
			if (viewabilityMeasurer != null) {
				viewabilityMeasurer.stopTracking();
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void render(Context context) {
			this.context = new WeakReference<>(context);

			// renderComponents runs first so that container, webView and adLayout exist for the
			// steps below.
			renderComponents();

			// HTML units always allow swipe-off.
			headlineLayout = Headline.createHeadlineLayout(placementId, getAdvertiserName(), this.headlineMode == 1, true);
			ConstraintLayout coverLayout = headlineLayout.findViewById(R.id.reserved_for_ad);

			// A view can have only one parent, so the container layout is detached from any
			// previous parent before it goes into the cover at index 0, beneath the other
			// children.
			if (container.getLayout().getParent() != null) {
				((ViewGroup) container.getLayout().getParent()).removeView(container.getLayout());
			}
			coverLayout.addView(container.getLayout(), 0);
			addProgressBar(Headline.createProgressBar());

			container.setOnOpenListener(new HeadlineHtmlOpenListener(this));


			// The web view is made transparent so the layout background shows through, and the ad
			// layout's existing parameters are changed in place so it fills the cover with no
			// margins.
			webView.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.setMargins(0, 0, 0, 0);
		}

		@Override
		public View getView() throws AdViewException {
			if (container.getLayout() == null || headlineLayout == null || headlineLayout.isCollapsed()) {
				throw new AdViewException();
			}

			// Unlike the video unit, the buttons are always wired here; a click redirects to the
			// advertiser click URL and calls click tracking.
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					redirect(getAdvertiserClickUrl());
					callClickTracking();
				}
			};
			headlineLayout.infeedButton.setOnClickListener(clickListener);
			headlineLayout.headlineButton.setOnClickListener(clickListener);

			return headlineLayout;
		}

		@Override
		public void setupContainerFeatures() {

		}

		/**
		 * The bar's max is the headline-mode duration times 1000, so the default of 10 gives
		 * 10000. The bar is 6dp high and pinned to the bottom, left and right edges of the
		 * contained view.
		 */
		public void addProgressBar(ProgressBar progressBar) {
			int duration = 10;
			try {
				duration = ((HeadlinePlacement) Controller.getInstance().getPlacement(placementId)).getHeadlineModeDuration();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, container.getContainedView().getId());
			params.addRule(RelativeLayout.ALIGN_LEFT, container.getContainedView().getId());
			params.addRule(RelativeLayout.ALIGN_RIGHT, container.getContainedView().getId());
			params.height = AdUnit.dpToPx(6);
			progressBar.setLayoutParams (params);
			progressBar.setMax(duration * 1000);
			((ViewGroup)container.getLayout()).addView(progressBar);
		}

		@Override
		protected void scaleWebView() {
			int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
			// The initial scale is screen height over ad height as a percentage: a 1920px screen
			// and the default height of 480 give 4.0, rounded to 400. Negative results are
			// skipped.
			Double ratio = Double.valueOf(screenHeight) / Double.valueOf(getHeight());
			int scale = (int) Math.round(ratio * 100);
			if (scale >= 0) {
				((WebView) this.webView).setInitialScale(scale);
			}
		}

		@Override
		public void useCustomClose(boolean useCustomCLose) {

		}

		@Override
		public int getWidth() {
			// A width of 0 falls back to 320, and a height of 0 falls back to 480 below.
			return this.width != 0 ? width : 320;
		}

		@Override
		public int getHeight() {
			return this.height != 0 ? height : 480;
		}

		@Override
		public boolean isHeadline() {
			return this.headlineMode == 1;
		}

		@Override
		public boolean isRewarded() {
			return false;
		}
	}
}
