/*
 * Creates and lays out interscroller ads, in two forms: an HTML display ad built on HtmlAd and a
 * VAST video ad built on VastAd. createAdUnit chooses the class from the offering's type string.
 * Both classes share the static helpers for the header strip, the tap hint and dp-to-pixel
 * conversion, which use the Controller's context. Header, reveal, tap hint, colour and sound
 * settings come from the InterscrollerPlacement the Controller returns. When that lookup throws
 * DioSdkException, each method falls back to a fixed default. Each ad owns a ViewabilityMeasurer:
 * the display ad re-reports from it after a resize, and the video ad uses it to pause, resume and
 * count impressions.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.CustomVideoView;
import com.calsavex.ads.ads.components.SafeWebView;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Interscroller {
	
	public final static String TAG = "Interscroller";
	public final static String TAP_TO_LEARN_MORE = "Tap to Learn More";
	public final static int HEADER_HEIGHT = 28;
	public final static int FOOTER_HEIGHT = 28;
	public final static int HEADER_TEXT_SIZE = 14;
	public final static int HEADER_TEXT_PADDING = 5;
	
	/**
	 * Maps the type to a subclass and sets its format: "videoVast" gives a video ad with format
	 * "video", while "jsTag", "html" and "mraidTag" give a display ad with format "html". Any
	 * other type falls through the switch and returns null, so callers must check for null.
	 */
	static AdUnit createAdUnit(String type, String requestId, JSONObject data, JSONObject offering) {
		AdUnit adUnit = null;
		
		switch (type) {
		case "videoVast":
			adUnit = new InterscrollerVideoAd(requestId, data, offering);
			adUnit.setFormat("video");
			break;
		case "jsTag":
		case "html":
		case "mraidTag":
			adUnit = new InterscrollerDisplayAd(requestId, data, offering);
			adUnit.setFormat("html");
			break;
		}
		
		return adUnit;
	}
	
	/**
	 * When the placement lookup throws DioSdkException, the header falls back to visible, white
	 * bold text on the default background colour, with a fixed scroll prompt, so a header view is
	 * still built.
	 */
	private static RelativeLayout buildHeaderLayout(String placementId) {
		Context context = Controller.getInstance().getContext().getApplicationContext();
		boolean showHeader;
		int headerTextColor;
		int headerBackgroundColor;
		String headerText;
		
		try {
			InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId);
			
			showHeader = placement.isShowHeader();
			headerTextColor = placement.getHeaderColor();
			headerBackgroundColor = placement.getHeaderBackgroundColor();
			headerText = placement.getHeaderText();
		} catch (DioSdkException e) {
			showHeader = true;
			headerTextColor = Color.WHITE;
			headerBackgroundColor = InterscrollerPlacement.DEFAULT_HEADER_BACKGROUND_COLOR;
			headerText = "Scroll to continue with content";
			e.printStackTrace();
		}
		
		
		RelativeLayout headerLayout = new RelativeLayout(context);
		headerLayout.setBackgroundColor(Color.TRANSPARENT);
		headerLayout.setPadding(0, 0, 0, 0);
		// The strip is HEADER_HEIGHT dp high, converted to pixels; at a density of 2.0, 28 dp
		// becomes 56 px.
		FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(HEADER_HEIGHT));
		headerLp.gravity = Gravity.TOP;

		headerLayout.setLayoutParams(headerLp);
		
		TextView headerText1 = new TextView(context);
		headerText1.setText(headerText);
		headerText1.setTextSize(HEADER_TEXT_SIZE);
		headerText1.setTypeface(null, Typeface.BOLD);
		headerText1.setPadding(dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING));
		headerText1.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText1.setTextColor(headerTextColor);
		headerText1.setBackgroundColor(headerBackgroundColor);
		RelativeLayout.LayoutParams headerTextLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerTextLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		headerText1.setLayoutParams(headerTextLp);
		
		LinearLayout headerLinear = new LinearLayout(context);
		headerLinear.setOrientation(LinearLayout.HORIZONTAL);
		headerLinear.setBackgroundColor(Color.TRANSPARENT);
		headerLinear.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams headerLinearLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
		headerLinearLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		headerLinear.setLayoutParams(headerLinearLp);
		
		
		
		headerLinear.addView(headerText1);
		
		headerLayout.addView(headerLinear);
		
		// The layout is built and returned even when hidden, so callers get a view either way;
		// GONE means it takes no space in the parent.
		if (showHeader) {
			headerLayout.setVisibility(View.VISIBLE);
		} else {
			headerLayout.setVisibility(View.GONE);
		}
		
		return headerLayout;
	}
	
	@SuppressLint({"ResourceType", "UseCompatLoadingForDrawables"})
	private static RelativeLayout buildTapHintLayout() {
		Context context = Controller.getInstance().getContext().getApplicationContext();
		
		//Build tap hint layout
		RelativeLayout tapHintLayout = new RelativeLayout(context);
		tapHintLayout.setBackgroundColor(Color.TRANSPARENT);
		tapHintLayout.setGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tapHintLayout.setLayoutParams(pl);
		
		LinearLayout tapHintLinearLayout = new LinearLayout(context);
		// A string resource id serves as the view id, which the SuppressLint covers;
		// InterscrollerVideoAd.render later finds this row with the same id to attach its click
		// handler.
		tapHintLinearLayout.setId(R.string.tapToLearnMoreLayout);
		tapHintLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		tapHintLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		tapHintLinearLayout.setBackground(Controller.getInstance().getContext().getResources().getDrawable(R.drawable.gray_gradient));
		tapHintLinearLayout.setPadding(5, dpToPx(60), 5, 0);
		RelativeLayout.LayoutParams tapHintLn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(125));
		tapHintLn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapHintLinearLayout.setLayoutParams(tapHintLn);
				
		ImageView tapHintImg = new ImageView(context);
		tapHintImg.setImageResource(R.drawable.ic_tap);
		tapHintImg.setBackgroundColor(Color.TRANSPARENT);
		
		TextView tapHintText = new TextView(context);
        tapHintText.setText(TAP_TO_LEARN_MORE);
        tapHintText.setTextSize(HEADER_TEXT_SIZE+1);
        tapHintText.setTypeface(null, Typeface.BOLD);
        tapHintText.setPadding(dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING), dpToPx(HEADER_TEXT_PADDING));
        tapHintText.setGravity(Gravity.START);
        tapHintText.setTextColor(Color.WHITE);
        tapHintText.setBackgroundColor(Color.TRANSPARENT);
        
        LinearLayout tapHintInnerLayout = new LinearLayout(context);
		tapHintInnerLayout.setAlpha((float)0.5);
		
		tapHintInnerLayout.addView(tapHintImg);
		tapHintInnerLayout.addView(tapHintText);
		
		tapHintLinearLayout.addView(tapHintInnerLayout);
		tapHintLayout.addView(tapHintLinearLayout);
		
		return tapHintLayout;
	}
	
	/**
	 * The cast truncates toward zero: 5 dp at a density of 1.5 gives 7.5, which becomes 7 px.
	 */
	private static int dpToPx(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Controller.getInstance().getContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Display form of the interscroller: HtmlAd does the loading and web view work, and this class
	 * adds the header, the aspect-ratio sizing and main-thread teardown.
	 */
	public static class InterscrollerDisplayAd extends HtmlAd implements InterscrollerAdInterface{
		
		public final static String TAG = "InterscrollerDisplay";
		public final static double BASE_ASPECT_RATIO = 0.6666;
		private RelativeLayout headerLayout;
		private int maxAcceleration;
		private boolean scaleWebviewToAd;
		/**
		 * This measurer is returned by getViewablityMeasurer, read by adjustLayoutSize and stopped
		 * in close.
		 */
		ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer((long)5);
		
		public InterscrollerDisplayAd(String id, JSONObject data, JSONObject offering) {
			super(id, data, offering);
			// Missing keys leave maxAcceleration at 0 and turn scaling to the ad on.
			maxAcceleration = data.optInt("maxAcceleration", 0);
			scaleWebviewToAd = data.optBoolean("scaleWebviewToAd", true);
		}
		
		@Override
		public boolean isReadyToPlay(Context context) {
			return SafeWebView.isWebViewPackageExisted(context);
		}
		
		@Override
		public void preload() {
			super.preload();
			// The header is added after super.preload and at index getChildCount, so it is the
			// last child of adLayout and draws above the ad content.
			headerLayout = buildHeaderLayout(getPlacementId());
			adLayout.addView(headerLayout,adLayout.getChildCount());
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void render(Context context) {
			this.context = new WeakReference<Context>(context);
			
			this.renderComponents();
			
			beenRendered = true;
			
			
			container.setOnOpenListener(new ContainerOpenListener());
			
			// adLayout's params are cast to RelativeLayout.LayoutParams, so adLayout must sit in a
			// RelativeLayout; margins are zeroed and it is set to fill its parent.
			RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
			adLayoutParams.setMargins(0, 0, 0, 0);
			adLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			adLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			
			try {
				// If the placement lookup fails, the background colour is simply left as it was.
				InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId);
				int bgColor = placement.getBackGroundColor();
				adLayout.setBackgroundColor(bgColor);
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
		}
		
		public Container getContainer() {
			return container;
		}
		
		@Override
		protected void scaleWebView() {
			if (scaleWebviewToAd) {
				int height = getHeight();
				if (height < 0) {
					return;
				}
				((WebView) webView).setInitialScale(height);
			}
		}
		
		@Override
		public void adjustLayoutSize(int interscrollerHeight, boolean isLandscape) {
			
			// topMargin holds dp, not pixels, and is converted at each use; topMargin/2 uses
			// integer division, so 28 becomes 14.
			int topMargin = 0;
			if (showHeader()) {
				topMargin = Interscroller.HEADER_HEIGHT;
			}
			
			FrameLayout.LayoutParams wvLp = (FrameLayout.LayoutParams) ((View)webView).getLayoutParams();

			if (scaleWebviewToAd || isLandscape) {
				// Landscape measures against the device's pixel height and portrait against its
				// pixel width.
				double deviceSize = isLandscape ? (double)Controller.getInstance().deviceDescriptor.getPxHeight() : (double)Controller.getInstance().deviceDescriptor.getPxWidth();
				
				if (deviceSize / interscrollerHeight < Interscroller.InterscrollerDisplayAd.BASE_ASPECT_RATIO) {
					
					wvLp.height = (int) (deviceSize / Interscroller.InterscrollerDisplayAd.BASE_ASPECT_RATIO);
					wvLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					wvLp.topMargin = AdUnit.dpToPx(topMargin/2);
					wvLp.gravity = Gravity.CENTER_VERTICAL;
				
				} else {
					
					wvLp.height = (int) (interscrollerHeight - AdUnit.dpToPx(topMargin));
					wvLp.width = (int) (wvLp.height * Interscroller.InterscrollerDisplayAd.BASE_ASPECT_RATIO);
					wvLp.topMargin = AdUnit.dpToPx(topMargin);
					wvLp.gravity = Gravity.CENTER_HORIZONTAL;
					
				}
			} else {
				wvLp.topMargin = AdUnit.dpToPx(topMargin);
				wvLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				wvLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			
			((View)webView).setLayoutParams(wvLp);
			
			// Re-sends the last measured viewability so events reflect the new size without
			// waiting for the next measurement.
			collectAndTriggerEvent(getViewablityMeasurer().getLastViewability());
		}
		
		@Override
		public void setupContainerFeatures() {
		}
		
		@Override
		public ViewabilityMeasurer getViewablityMeasurer() {
			return viewabilityMeasurer;
		}
		
		@Override
		public RelativeLayout getHeaderLayout() {
			return headerLayout;
		}
		@Override
		public void openUri(Uri uri) {
			// When disableFalseClick is set, the URI is not opened and clickListener is not
			// notified.
			if (disableFalseClick) {
				return;
			}
			
			super.openUri(uri);
			if (this.clickListener != null) {
				this.clickListener.onClick();
			}
		}
		
		@Override
		public void fallback() {
			// Flags the fallback, records a "fallback" metric, then reports no fill to each
			// registered preload listener.
			setFallbackTriggered(true);
			callMetricTracking("fallback");
			
			for (OnPreloadListener listener : preloadListeners) {
				listener.onNoFill();
			}
		}
		
		@Override
		public int getMaxAcceleration() {
			return maxAcceleration;
		}
		
		@Override
		public View getView() {
			return container.getLayout();
		}
		
		@Override
		public boolean isReveal() {
			// Returns false when the placement lookup fails, with no logging.
			boolean revealPlacement = false;
			try {
				revealPlacement = ((InterscrollerPlacement)Controller.getInstance().getPlacement(getPlacementId())).isReveal();
			} catch (DioSdkException e) {
				// do nothing
			}
			
			return revealPlacement;
		}
		
		@Override
		public void close() {
			super.close();
			if (getView() != null && getView().getLayoutParams() != null) {
				getView().getLayoutParams().height = 0;
				getView().requestLayout();
				if (viewabilityMeasurer != null) {
					viewabilityMeasurer.stopTracking();
				}
			}
			if (webView == null) {
				return;
			}
			
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					((WebView)webView).destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Destroy the web view on the main thread
				Handler refresh = new Handler(Looper.getMainLooper());
				refresh.post(new Runnable() {
					@Override
					public void run() {
						((WebView)webView).destroy();
					}
				});
			}
		}
		
		@Override
		public void useCustomClose(boolean useCustom) {
		}
		
		public boolean showHeader() {
			// Defaults to true when the lookup fails, which matches the fallback in
			// buildHeaderLayout.
			boolean showHeader = true;
			try {
				InterscrollerPlacement placement = (InterscrollerPlacement)Controller.getInstance().getPlacement(getPlacementId());
				showHeader =  placement.isShowHeader();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			
			return showHeader;
		}
	}
	
	/**
	 * Video form of the interscroller: VastAd provides the player, and this class adds the header,
	 * the tap hint and playback control driven by viewability.
	 */
	public static class InterscrollerVideoAd extends VastAd implements InterscrollerAdInterface{
		public final static String TAG = "InterscrollerVideoAd";
		private RelativeLayout headerLayout;
		private RelativeLayout tapHintLayout;
		private ViewabilityMeasurer viewabilityMeasurer;
		private int maxAcceleration;
		
		public InterscrollerVideoAd(String id,	JSONObject data, JSONObject offering) {
			super(id, data, offering);
			viewabilityMeasurer = new ViewabilityMeasurer((long)5);
			maxAcceleration = data.optInt("maxAcceleration", 0);
		}
		
		@Override
		public boolean isReadyToPlay(Context context) {
			// Reports ready without any check, unlike the display ad, which needs a WebView
			// package.
			return true;
		}
		
		@SuppressLint("ResourceType")
		@Override
		public void render(Context context) throws DioSdkInternalException {
			this.context = new WeakReference<Context>(context);
			
			// With a header, the video view is pushed down by a top margin of the header height
			// plus a translation of half that height.
			if (showHeader()) {
				CustomVideoView playerView = player.getView().findViewById(R.string.dioVideoView);

				RelativeLayout.LayoutParams playerViewLp = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
				playerViewLp.topMargin = dpToPx(Interscroller.HEADER_HEIGHT);
				playerView.setTranslationY(dpToPx(Interscroller.HEADER_HEIGHT) / 2);
			}
			beenRendered = true;
			// In reveal mode the video view shows whenever any part is visible. At 50 or more the
			// player counts as visible; below that it pauses. The first time viewability reaches
			// the Controller's impression percentage, the ad is marked impressed, and
			// registerMRCImpression is called with 2000. Resuming needs the last value to be
			// strictly above 50, so exactly 50 marks the player visible but does not resume it.
			viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener(){
				@Override
				public void onViabilityChange(int viewability, ViewabilityMeasurer.POSITION position) {
					if (isReveal()) {
						if (viewability > 0) {
							player.getVideoView().setVisibility(View.VISIBLE);
						} else {
							player.getVideoView().setVisibility(View.GONE);
						}
					}
					
					boolean visible = viewability >= 50;
					player.setVisible(visible);
					if (!visible) {
						if (player.isPlaying()) {
							player.pause();
						}
					} else {
						if (!impressed && viewability >= Controller.getInstance().getImpTrackingPercent()) {
							markImpressed();
							registerMRCImpression(viewabilityMeasurer, 2000);
						}

						if (!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
							player.resume();
						}
					}
				}
			});
			// Tracking of the player view starts only after the listener above is attached.
			viewabilityMeasurer.track(player.getView());
			
			// The tap hint is added on top of the player's existing children and moved down by the
			// header height. On API 21 and above it is raised in Z by 10 so it draws above the
			// video, and a tap on its row redirects to clickUrl.
			if (showTapHint()) {
				tapHintLayout = buildTapHintLayout();
				player.getView().addView(tapHintLayout, player.getView().getChildCount());
				tapHintLayout.setTranslationY(dpToPx(HEADER_HEIGHT));
				if (Build.VERSION.SDK_INT >= 21) {
					tapHintLayout.setTranslationZ(10);
				}
				
				LinearLayout tapToLearnMoreLayout = tapHintLayout.findViewById(R.string.tapToLearnMoreLayout);
				if (tapToLearnMoreLayout != null) {
					tapToLearnMoreLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							redirect(clickUrl);
						}
					});
				}	
			}
			
			//Build header
			headerLayout = buildHeaderLayout(getPlacementId());
			player.getView().addView(headerLayout, player.getView().getChildCount());
			
			player.getView().setBackgroundColor(Color.rgb(0, 0, 0));
			
			playFromFile();
		}
		
		@Override
		public RelativeLayout getHeaderLayout() {
			return headerLayout;
		}
		@Override
		protected void setVideoFeatures() {
			boolean showSoundControl = true;
			try {
				showSoundControl = Controller.getInstance().getPlacement(getPlacementId()).isShowSoundControl();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			
			player.setFeature("soundControl", showSoundControl);
			player.setFeature("interscrollerStyle", true);
			player.setFeature("showTimer", false);
			player.setFeature("continuous", true);
			player.setFeature("viewabilityChange", true);
		}
		
		@Override
		public void preload() {
			if (!this.parseMediaFile()) {
				this.broadcastPreloadError();
				return;
			}	
			this.context = new WeakReference<Context>(Controller.getInstance().getContext());
			this.renderAdComponents();
			
			if (preloadAndCacheVideo) {
				FileLoader fileLoader = new FileLoader(url);
				
				fileLoader.setListener(new FileLoader.OnLoadedListener() {
					@Override
					public void onLoaded() {
						triggerOmLoadedEvent();
						loaded = true;
						player.prepareVideo(fileLoader.getUri(), onVideoPlayerPreparedListener);
						Log.i(TAG, "Media file loaded successfully");
						Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, TAG);
	
					}
					
					@Override
					public void onLoadError() {
						broadcastPreloadError();
					}
				});
				
				fileLoader.exec();
			} else {
				player.prepareVideo(Uri.parse(url), onVideoPlayerPreparedListener);	
			}
			
			// Runs in both branches, outside the FileLoader listener, not from onLoaded.
			callMetricAdLoad();
		}
		
		
		@Override
		public void close() {
			super.close();
		}
		
		@Override
		public void adjustLayoutSize(int interscrollerHeight, boolean isLandscape) {
		}
		
		@Override
		public boolean isReveal() {
			// Returns false when the placement lookup fails, and logs the stack trace.
			boolean revealPlacement = false;
			try {
				revealPlacement = ((InterscrollerPlacement)Controller.getInstance().getPlacement(getPlacementId())).isReveal();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			
			return revealPlacement;
		}
		
		@Override
		public ViewabilityMeasurer getViewablityMeasurer() {
			return viewabilityMeasurer;
		}
		@Override
		public int getMaxAcceleration() {
			return maxAcceleration;
		}

		public boolean showHeader() {
			boolean showHeader = true;
			try {
				InterscrollerPlacement placement = (InterscrollerPlacement)Controller.getInstance().getPlacement(getPlacementId());
				showHeader =  placement.isShowHeader();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			return showHeader;
		}
		
		/**
		 * Defaults to true when the lookup fails, so the hint is shown unless the placement turns
		 * it off.
		 */
		public boolean showTapHint() {
			boolean showTapHint = true;
			try {
				InterscrollerPlacement placement = (InterscrollerPlacement)Controller.getInstance().getPlacement(getPlacementId());
				showTapHint =  placement.isShowTapHint();
			} catch (DioSdkException e) {
				e.printStackTrace();
			}
			
			return showTapHint;
		}
	}
}
