/*
 * Builds interscroller ads in two forms: a web-view display ad and a VAST video ad. createAdUnit
 * picks the form from the response type string. Both forms read reveal, sticky, holdPeriod and
 * maxAcceleration from the ad data, and get their header and footer strips from the shared static
 * builders below. Callers of InterscrollerAdInterface read those views and toggle them with
 * releaseDwell and showHeaderAndRemoveFooter, which shift content by the header height. The
 * display ad adds its strips in preload and wires viewability in render once its container opens.
 * The video ad does all of that in render, after preload has parsed the media and prepared the
 * player.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.InterscrollerPlacement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.CustomVideoView;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.SafeWebView;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both ad types and the static layout helpers they share. Every size constant here is in dp
 * and goes through dpToPx before it reaches a layout.
 */
public class Interscroller {

    public static final String TAG = "Interscroller";

    /**
     * Label of the tap row that createFooterLayout adds only for the video format.
     */
    public static final String TAP_TO_LEARN_MORE = "Tap to Learn More";

    /**
     * Height of the header strip, and also the distance the footer starts pushed down and the
     * distance releaseDwell slides content back up, so changing it moves all three together.
     */
    public static final int HEADER_HEIGHT = 28;
    public static final int FOOTER_HEIGHT = 28;

    /**
     * Passed to TextView.setTextSize, which reads a bare number as scaled pixels; the padding
     * value is converted from dp instead.
     */
    public static final int HEADER_FOOTER_TEXT_SIZE = 14;
    public static final int HEADER_FOOTER_TEXT_PADDING = 5;

    /**
     * Web-view form: HtmlAd supplies the web view, container and adLayout, and this class adds the
     * header, footer, optional progress bar and the viewability-driven impression logic.
     */
    public static class InterscrollerDisplayAd extends HtmlAd implements InterscrollerAdInterface {
        public static final String TAG = "InterscrollerDisplay";
        /**
         * Width over height, roughly 2:3, that adjustLayoutSize fits the web view to when
         * scaleWebviewToAd is on.
         */
        public static final double BASE_ASPECT_RATIO = 0.6666;

        /**
         * Tracking starts only when the container first opens in render, and close stops it.
         */
        ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(5);
        private RelativeLayout headerLayout;
        RelativeLayout footerLayout;
        private TextView scrollToContinue;
        ProgressBar progressBar;
        /**
         * Package-visible and also changed through setSticky; while true the viewability listener
         * never marks an impression, and render creates the progress bar.
         */
        boolean sticky;
        /**
         * Only matters when positive: together with sticky it picks the header text variant.
         */
        private int holdPeriod;
        private boolean reveal;
        private int maxAcceleration;
        /**
         * Set to true by render; other code changes and reads it through lockFooter and
         * isFooterLocked.
         */
        public boolean isFooterLocked;
        /**
         * Defaults to true; when false, adjustLayoutSize and showHeaderAndRemoveFooter only offset
         * the web view by the header height instead of resizing and centering it.
         */
        private boolean scaleWebviewToAd;

        /**
         * Missing keys fall back to the defaults given, so an empty adData gives a non-sticky,
         * non-reveal ad with zero hold period and acceleration.
         */
        public InterscrollerDisplayAd(String response, JSONObject adData, JSONObject adUnitData) {
            super(response, adData, adUnitData);
            this.reveal = adData.optBoolean("reveal", false);
            this.sticky = adData.optBoolean("sticky",false);
            this.holdPeriod = adData.optInt("holdPeriod", 0);
            this.maxAcceleration = adData.optInt("maxAcceleration", 0);
            this.scaleWebviewToAd = adData.optBoolean("scaleWebviewToAd", true);
        }

        @Override
        public void close() {
            // Parent cleanup runs first; the view's height is then set to zero so the slot
            // collapses in the host layout, and the measurer stops tracking.
            super.close();
            if (this.getView() != null && this.getView().getLayoutParams() != null) {
                this.getView().getLayoutParams().height = 0;
                this.getView().requestLayout();
                if (this.viewabilityMeasurer != null) {
                    this.viewabilityMeasurer.stopTracking();
                }
            }
            if (this.webView != null) {
                // A WebView has to be destroyed on the main thread, so calls from other threads
                // post the destroy to the main looper instead of running it inline.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    try {
                        this.webView.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InterscrollerDisplayAd.this.webView.destroy();
                        }
                    });
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void render(Context context) {
            // Kept weakly so this ad does not keep the caller's context from being collected.
            this.context = new WeakReference<>(context);
            this.renderComponents();

            // Runs on open but does work only until the ad is impressed: it creates the OM session
            // with the web view and the footer and progress bar views, reports onView, then
            // attaches the viewability listener and starts tracking the container layout.
            this.container.setOnOpenListener(new Container.OnOpenListener() {
                @Override
                public void onOpen() {
                    if (!InterscrollerDisplayAd.this.impressed) {
                        InterscrollerDisplayAd.this.setOmAdSession(OmController.getInstance().createHtmlAdSession(
                                InterscrollerDisplayAd.this.webView, new View[] {footerLayout, progressBar}));

                        if (InterscrollerDisplayAd.this.impressionListener != null) {
                            InterscrollerDisplayAd.this.impressionListener.onView();
                        }

                        InterscrollerDisplayAd.this.viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                            @Override
                            public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
                                // Each viewability update is forwarded as an event and then as a
                                // percentage and position pair.
                                InterscrollerDisplayAd.this.collectAndTriggerEvent(percentage);

                                InterscrollerDisplayAd.this.triggerEvent("viewabilityPosition",
                                        new JSONArray().put(percentage).put(position));

                                // Impression needs the controller's threshold and a non-sticky ad;
                                // for example, with a threshold of 50, a reading of 60 marks it
                                // once, and the impressed check stops later readings from
                                // registering again.
                                if (percentage >= Controller.getInstance().getImpTrackingPercent() && !sticky) {
                                    if (!InterscrollerDisplayAd.this.impressed) {
                                        markImpressed();

                                        InterscrollerDisplayAd.this.registerMRCImpression(InterscrollerDisplayAd.this.viewabilityMeasurer, 1000);
                                    }

                                }

                            }
                        });
                        InterscrollerDisplayAd.this.viewabilityMeasurer.track(InterscrollerDisplayAd.this.getView());
                    }
                }
            });


            // The cast requires adLayout to sit in a RelativeLayout; the margins are cleared so
            // the ad fills its parent edge to edge.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.adLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            // Relies on createFooterLayout adding the footer text view as the footer's first
            // child.
            TextView scrollToContinueView = (TextView) this.footerLayout.getChildAt(0);
            this.scrollToContinue = scrollToContinueView;

            // GONE removes the text from the layout for non-sticky ads; INVISIBLE keeps its space
            // for sticky ads so releaseDwell can reveal it without a layout jump.
            if (!sticky) {
                scrollToContinueView.setVisibility(View.GONE);
            } else {
                scrollToContinueView.setVisibility(View.INVISIBLE);
            }

            // The footer starts one header height lower, and releaseDwell moves it up by the same
            // amount.
            this.footerLayout.setTranslationY(dpToPx(HEADER_HEIGHT));

            this.lockFooter(true);

            if (this.sticky) {
                this.progressBar = initProgressBar();
            }

            try {
                // If the placement lookup throws, the error is printed and adLayout keeps its
                // existing background.
                int bgColor = ((InterscrollerPlacement) Controller.getInstance().getPlacement(this.placementId)).getBackGroundColor();
                this.adLayout.setBackgroundColor(bgColor);
            } catch (DioSdkException e) {
                e.printStackTrace();
            }

            // Scrolling gestures over the web view must not be taken for clicks
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // DOWN clears the flag, and MOVE and CANCEL set it; UP leaves it, so
                            // a click that follows a scroll is still dropped by openUri.
                            InterscrollerDisplayAd.this.disableFalseClick = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            InterscrollerDisplayAd.this.disableFalseClick = true;
                            break;
                    }
                    // Returning false leaves the event to the web view, so scrolling and taps
                    // inside the creative still work.
                    return false;
                }
            });

        }

        @Override
        public void preload() {
            // Header then footer are appended after all children added so far, so they are drawn
            // above them.
            super.preload();

            String placementId = this.getPlacementId();
            // The header text variant needs both sticky and a positive hold period; sticky with
            // holdPeriod 0 gets the same text as a non-sticky ad.
            boolean isSticky = this.sticky && this.holdPeriod > 0;
            RelativeLayout headerLayout = createHeaderLayout(placementId, isSticky);
            this.headerLayout = headerLayout;
            this.adLayout.addView(headerLayout, this.adLayout.getChildCount());

            this.footerLayout = createFooterLayout(this.getPlacementId(), this.getFormat());
            this.adLayout.addView(this.footerLayout, this.adLayout.getChildCount());
        }

        @Override
        public void adjustLayoutSize(int height) {
            // Without scaling, the web view keeps its size and is only moved below the header.
            if (!this.scaleWebviewToAd) {
                ((FrameLayout.LayoutParams) this.webView.getLayoutParams()).topMargin = dpToPx(HEADER_HEIGHT);
                return;
            }

            FrameLayout.LayoutParams adLp = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
            // Example at density 3 (header 84 px): width 1080 and height 2000 give 0.54, below
            // 0.6666, so the view is full width and 1080 / 0.6666 = 1620 px tall, centered
            // vertically. Height 1400 gives 0.77, so the view is 1400 − 84 = 1316 px tall and 1316
            // × 0.6666 = 877 px wide.
            double deviceAspectRatio = ((double) Controller.getInstance().deviceDescriptor.getPxWidth()) / height;

            if (deviceAspectRatio < BASE_ASPECT_RATIO) {
                adLp.height = (int) ((double) Controller.getInstance().deviceDescriptor.getPxWidth() / BASE_ASPECT_RATIO);
                adLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // dpToPx(HEADER_HEIGHT / 2) uses integer division, so half of 28 is 14 dp.
                adLp.topMargin = dpToPx(HEADER_HEIGHT / 2);
                adLp.gravity = Gravity.CENTER_VERTICAL;
            } else {
                adLp.height = height - dpToPx(HEADER_HEIGHT);
                adLp.width = (int) ((double) adLp.height * BASE_ASPECT_RATIO);
                adLp.topMargin = dpToPx(HEADER_HEIGHT);
                adLp.gravity = Gravity.CENTER_HORIZONTAL;
            }
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return this.viewabilityMeasurer;
        }

        @Override
        public View getView() {
            return this.container.getLayout();
        }

        @Override
        public boolean isReadyToPlay(Context context) {
            return SafeWebView.isWebViewPackageExisted(context);
        }

        public Container getContainer() {
            return this.container;
        }

        @Override
        public void setupContainerFeatures() { }

        @Override
        protected void scaleWebivew() {
            // WebView.setInitialScale takes a percentage, and this passes the ad's height as that
            // value; a negative height skips the call.
            int scale = this.getHeight();
            if (scale >= 0) {
                this.webView.setInitialScale(scale);
            }
        }

        @Override
        public ProgressBar addProgressBar() {
            // The bar is created lazily, then detached from any previous parent, because adding a
            // view that already has a parent throws IllegalStateException; repeated calls move the
            // same bar instead of stacking copies.
            if (this.progressBar == null) {
                this.progressBar = initProgressBar();
            }
            ViewGroup current = (ViewGroup) this.progressBar.getParent();
            if (current != null) {
                current.removeView(this.progressBar);
            }

            ((ViewGroup) this.adLayout).addView(this.progressBar);

            return this.progressBar;
        }

        @Override
        public RelativeLayout getHeaderLayout() {
            return this.headerLayout;
        }

        @Override
        public RelativeLayout getFooterLayout() {
            return this.footerLayout;
        }

        @Override
        public TextView getScrollToContinue() {
            return this.scrollToContinue;
        }

        @Override
        public void openUri(Uri uri) {
            // A tap that came after a move or cancel in the same touch sequence is ignored, and
            // the click listener is only told about links that were actually opened.
            if (this.disableFalseClick) {
                return;
            }
            super.openUri(uri);
            if (this.clickListener != null) {
                this.clickListener.onClick();
            }
        }

        @Override
        public void fallback() {
            // Marks the fallback, records the metric, and reports no fill to every preload
            // listener, so each of them can move on.
            this.setFallbackTriggered(true);
            this.callMetricTracking("fallback");

            for (OnPreloadListener listener : this.preloadListeners) {
                listener.onNoFill();
            }
        }

        @Override
        public int getMaxAcceleration() {
            return this.maxAcceleration;
        }

        /**
         * The interface method is implemented as a no-op here.
         */
        @Override
        public void useCustomClose(boolean useCustomCLose) { }

        @Override
        public boolean isReveal() {
            return this.reveal;
        }

        @Override
        public boolean isSticky() {
            return this.sticky;
        }

        @Override
        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }

        @Override
        public int getHoldPeriod() {
            return this.holdPeriod;
        }


        @Override
        public boolean isFooterLocked() {
            return this.isFooterLocked;
        }

        @Override
        public void lockFooter(boolean isLocked) {
            this.isFooterLocked = isLocked;
        }


        @Override
        public void releaseDwell() {
            // Reveals the scroll-to-continue text, slides web view, footer and header up by one
            // header height, and hides the header once its slide ends.
            this.getScrollToContinue().setVisibility(View.VISIBLE);

            Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    InterscrollerDisplayAd.this.getHeaderLayout().setVisibility(View.GONE);
                }
            };
            // withEndAction exists only from API 16; older devices set absolute Y positions
            // instead of relative moves and hide the header at once.
            if (Build.VERSION.SDK_INT >= 16){
                this.webView.animate().translationYBy(-dpToPx(HEADER_HEIGHT)).start();

                this.getFooterLayout().animate().translationYBy(-dpToPx(HEADER_HEIGHT)).start();

                this.getHeaderLayout().animate().translationYBy(-dpToPx(HEADER_HEIGHT)).withEndAction(endAction).start();
            } else {
                this.webView.setY(-dpToPx(HEADER_HEIGHT));

                this.getFooterLayout().setY(-dpToPx(HEADER_HEIGHT));

                this.getHeaderLayout().setY(-dpToPx(HEADER_HEIGHT));
                this.getHeaderLayout().setVisibility(View.GONE);
            }
        }

        @Override
        public void showHeaderAndRemoveFooter() {
            // Does nothing until the ad has been shown.
            if (!this.wasShown()) {
                return;
            }

            if (!this.scaleWebviewToAd) {
                this.webView.setY(dpToPx(HEADER_HEIGHT));
            } else {
                // Centers the web view in the space below the header; for example, a layout of
                // 1800 px, a web view of 1620 px and a header of 84 px give (1800 − 1620 − 84) / 2
                // = 48, so Y becomes 132.
                int webViewMarginTop = (this.adLayout.getHeight() - this.webView.getHeight() - dpToPx(HEADER_HEIGHT)) / 2;

                this.webView.setY(webViewMarginTop + dpToPx(HEADER_HEIGHT));
            }
            this.getScrollToContinue().setVisibility(View.GONE);
            this.getHeaderLayout().setVisibility(View.VISIBLE);
            this.getFooterLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Video form: VastAd supplies the player, and this class adds the header, footer and tap row
     * over the player view, and plays or pauses with viewability.
     */
    public static class InterscrollerVideoAd extends VastAd implements InterscrollerAdInterface {

        public static final String TAG = "InterscrollerVideoAd";
        private ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(5);
        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        private TextView scrollToContinue;
        private ProgressBar progressBar;
        private boolean reveal;
        private boolean sticky;
        private int holdPeriod;
        private int maxAcceleration;
        public boolean isFooterLocked;

        public InterscrollerVideoAd(String response, JSONObject adData, JSONObject adUnitData) {
            super(response, adData, adUnitData);

            this.reveal = adData.optBoolean("reveal", false);
            this.sticky = adData.optBoolean("sticky",false);
            this.holdPeriod = adData.optInt("holdPeriod", 0);
            this.maxAcceleration = adData.optInt("maxAcceleration", 0);
        }

        @Override
        public boolean isReadyToPlay(Context context) {
            // Always ready; readiness is instead decided by preload parsing the media file.
            return true;
        }

        @SuppressLint("ResourceType")
        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);

            // The player view has to contain a CustomVideoView with this id, or the layout params
            // lookup that follows fails.
            CustomVideoView view = this.player.getView().findViewById(R.string.dioVideoView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.topMargin = dpToPx(HEADER_HEIGHT);
            // The top margin leaves room for the header, and the extra half-header translation is
            // undone by releaseDwell.
            view.setTranslationY(dpToPx(HEADER_HEIGHT) / 2);

            this.beenRendered = true;

            this.viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
                    // Strictly above 50 counts as visible, so exactly 50 pauses playback; the
                    // player's visibility follows the same test.
                    boolean visible = percentage > 50;

                    InterscrollerVideoAd.this.player.setVisible(visible);

                    if (visible){
                        // Same impression rule as the display ad (non-sticky and at the controller
                        // threshold), here with 2000 passed as the second argument instead of
                        // 1000.
                        if (!InterscrollerVideoAd.this.impressed && !sticky) {
                            if (percentage >= Controller.getInstance().getImpTrackingPercent()) {
                                InterscrollerVideoAd.this.markImpressed();

                                InterscrollerVideoAd.this.registerMRCImpression(viewabilityMeasurer, 2000);
                            }
                        }

                        // Resumes only when the measurer's last stored reading is also above 50,
                        // and pauses while below.
                        if (!InterscrollerVideoAd.this.player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
                            InterscrollerVideoAd.this.player.resume();
                        }
                    } else {
                        if (InterscrollerVideoAd.this.player.isPlaying()) {
                            InterscrollerVideoAd.this.player.pause();
                        }
                    }
                }
            });
            this.viewabilityMeasurer.track(this.player.getView());

            // The footer is appended to the player view before the header, so the header is added
            // last.
            this.footerLayout = createFooterLayout(this.getPlacementId(), this.getFormat());
            ((ViewGroup) this.player.getView()).addView(this.footerLayout, ((ViewGroup) this.player.getView()).getChildCount());

            TextView scrollToContinueView = (TextView) this.footerLayout.getChildAt(0);
            this.scrollToContinue = scrollToContinueView;

            if (!sticky) {
                // Non-sticky ads collapse the text to zero height, while sticky ads keep its space
                // invisible until releaseDwell.
                scrollToContinueView.getLayoutParams().height = 0;
            } else {
                scrollToContinueView.setVisibility(View.INVISIBLE);
            }

            this.footerLayout.setTranslationY(dpToPx(HEADER_HEIGHT));
            // From API 21 the raised elevation keeps the footer drawn above siblings that were
            // added later.
            if (Build.VERSION.SDK_INT >= 21) {
                this.footerLayout.setTranslationZ(10);
            }

            this.lockFooter(true);

            String placementId = this.getPlacementId();
            boolean isSticky = this.sticky && this.holdPeriod > 0;
            RelativeLayout headerLayout = createHeaderLayout(placementId, isSticky);
            this.headerLayout = headerLayout;
            ((ViewGroup) this.player.getView()).addView(headerLayout, ((ViewGroup) this.player.getView()).getChildCount());

            this.player.getView().setBackgroundColor(Color.BLACK);

            // The tap row exists only in footers built with the video format, hence the null
            // check; tapping it redirects to clickUrl.
            LinearLayout tapToLearnMore = this.footerLayout.findViewById(R.string.tapToLearnMoreLayout);
            if (tapToLearnMore != null) {
                tapToLearnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InterscrollerVideoAd.this.redirect(InterscrollerVideoAd.this.clickUrl);
                    }
                });
            }

            this.playFromFile();
        }

        @Override
        public void preload() {
            // Stops with a preload error if the media file cannot be parsed; the controller's
            // context is used because render has not supplied one yet.
            boolean isParsed = parseMediaFile();
            if (!isParsed) {
                this.broadcastPreloadError();
                return;
            }

            this.context = new WeakReference<>(Controller.getInstance().getContext());
            renderAdComponents();
            // With caching on, the file is downloaded first and the player prepares from the local
            // URI; otherwise the player streams straight from the URL. The load metric is sent as
            // soon as loading starts, not when it finishes.
            if (this.preloadAndCacheVideo) {
                FileLoader loader = new FileLoader(this.url);
                loader.setListener(new FileLoader.OnLoadedListener() {
                    @Override
                    public void onLoaded() {
                        InterscrollerVideoAd.this.player.prepareVideo(loader.getUri(), InterscrollerVideoAd.this.onVideoPlayerPreparedListener);
                        Log.i(TAG, "Media file loaded successfully");
                        Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, TAG);
                    }

                    @Override
                    public void onLoadError() {
                        InterscrollerVideoAd.this.broadcastPreloadError();
                    }
                });
                loader.exec();
            } else {
                this.player.prepareVideo(Uri.parse(this.url), this.onVideoPlayerPreparedListener);
            }
            this.callMetricAdLoad();
        }

        @Override
        protected void setVideoFeatures() {
            // Muted unless the ad data sets defaultMute to false; sound control, continuous
            // playback and viewability handling are on, and the timer is off.
            this.player.setFeature("defaultMute", this.data.optBoolean("defaultMute", true));
            this.player.setFeature("soundControl", true);
            this.player.setFeature("interscrollerStyle", true);
            this.player.setFeature("showTimer", false);
            this.player.setFeature("continuous", true);
            this.player.setFeature("viewabilityChange", true);
        }

        @Override
        public ProgressBar addProgressBar() {
            // The bar is created and added to the player view only the first time; later calls
            // return the same bar. The cast expects the player view to hand it RelativeLayout
            // params.
            if (this.progressBar == null) {
                this.progressBar = initProgressBar();

                ViewGroup playerLayout = (ViewGroup) this.player.getView();
                playerLayout.addView(this.progressBar);

                RelativeLayout.LayoutParams progressBarLp = (RelativeLayout.LayoutParams) this.progressBar.getLayoutParams();
                progressBarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            return this.progressBar;
        }

        @Override
        public RelativeLayout getHeaderLayout() {
            return this.headerLayout;
        }

        @Override
        public RelativeLayout getFooterLayout() {
            return this.footerLayout;
        }

        @Override
        public TextView getScrollToContinue() {
            return this.scrollToContinue;
        }

        @Override
        public void close() {
            super.close();
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return this.viewabilityMeasurer;
        }

        @Override
        public boolean isReveal() {
            return this.reveal;
        }

        @Override
        public boolean isSticky() {
            return this.sticky;
        }

        @Override
        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }

        @Override
        public int getHoldPeriod() {
            return this.holdPeriod;
        }

        @Override
        public boolean isFooterLocked() {
            return this.isFooterLocked;
        }

        @Override
        public void lockFooter(boolean isLocked) {
            this.isFooterLocked = isLocked;
        }

        /**
         * Video sizing is set in render, so this does nothing.
         */
        @Override
        public void adjustLayoutSize(int height) {}

        @Override
        public int getMaxAcceleration() {
            return this.maxAcceleration;
        }

        @Override
        public void showHeaderAndRemoveFooter() {
            if (!this.wasShown()) {
                return;
            }

            ((SurfaceView)this.player.getVideoView()).setTranslationY(dpToPx(HEADER_HEIGHT / 2));

            this.getScrollToContinue().setVisibility(View.GONE);
            this.getHeaderLayout().setVisibility(View.VISIBLE);
        }

        @Override
        public void releaseDwell() {
            this.getScrollToContinue().setVisibility(View.VISIBLE);

            // There is no API level check here, unlike the display ad's version, and the header is
            // hidden when its upward slide ends.
            Runnable endAction = () -> InterscrollerVideoAd.this.getHeaderLayout().setVisibility(View.GONE);
            ((SurfaceView)this.player.getVideoView()).animate().translationYBy(-dpToPx(HEADER_HEIGHT)).start();
            this.getFooterLayout().animate().translationYBy(-dpToPx(HEADER_HEIGHT)).start();
            this.getHeaderLayout().animate().translationYBy(-dpToPx(HEADER_HEIGHT)).withEndAction(endAction).start();
        }
    }

    /**
     * Maps the response type to an ad form and tags its format; createFooterLayout checks for
     * "video" to add the tap row. Any other type returns null.
     */
    static AdUnit createAdUnit(String type, String response, JSONObject data, JSONObject adUnitData) {
        AdUnit adUnit = null;

        switch (type) {
            case "mraidTag":
            case "jsTag":
            case "html":
                adUnit = new InterscrollerDisplayAd(response, data, adUnitData);
                // The three web tag types all share one display implementation.
                adUnit.setFormat("html");
                break;
            case "videoVast":
                adUnit = new InterscrollerVideoAd(response, data, adUnitData);
                adUnit.setFormat("video");
                break;
        }

        return adUnit;
    }

    /**
     * Converts dp to pixels with the controller context's display metrics and truncates; at
     * density 3, 28 dp gives 84 px.
     */
    private static int dpToPx(int dp) {
        Context context = Controller.getInstance().getContext();
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Builds the header strip. Callers pass sticky-with-hold-period as withOutProgressBar, and
     * that flag picks between the two header texts.
     */
    private static RelativeLayout createHeaderLayout(String placementId, boolean withOutProgressBar) {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        int headerColor;
        int headerBackground;
        String headerText;

        // When the placement lookup throws, the error is printed and white text on the default
        // background with built-in text is used instead.
        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId);
            headerColor = placement.getHeaderColor();
            headerBackground = placement.getHeaderBackgroundColor();
            headerText = placement.getHeaderText(withOutProgressBar);
        } catch (DioSdkException e) {
            e.printStackTrace();
            headerColor = Color.WHITE;
            headerBackground = InterscrollerPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;
            if (withOutProgressBar) {
                headerText = "Scroll to continue with content";
            } else {
                headerText = "Sponsored";
            }
        }

        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);
        headerLayout.setPadding(0, 0, 0, 0);
        // FrameLayout params with top gravity, so the strip sits at the top of a FrameLayout
        // parent at a fixed header height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(HEADER_HEIGHT));
        layoutParams.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(layoutParams);

        TextView headerTextView = new TextView(context);
        headerTextView.setText(headerText);
        headerTextView.setTextSize(HEADER_FOOTER_TEXT_SIZE);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setPadding(dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING));
        headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        headerTextView.setTextColor(headerColor);
        headerTextView.setBackgroundColor(headerBackground);
        RelativeLayout.LayoutParams headerTvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerTvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerTextView.setLayoutParams(headerTvLayoutParams);


        // The text view is wrapped in a full-width horizontal row inside the header.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setPadding(0,0,0, 0);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.addView(headerTextView);
        headerLayout.addView(linearLayout);

        return headerLayout;
    }

    @SuppressLint({"ResourceType", "UseCompatLoadingForDrawables"})
    private static RelativeLayout createFooterLayout(String placementId, String format) {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        int footerColor;
        int footerBackground;
        String footerText;

        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getPlacement(placementId);
            footerColor = placement.getFooterColor();
            footerBackground = placement.getFooterBackgroundColor();
            footerText = placement.getFooterText();
        } catch (DioSdkException e) {
            e.printStackTrace();
            footerColor = Color.WHITE;
            footerBackground = InterscrollerPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;
            footerText = "Scroll to continue with content";
        }

        RelativeLayout footerLayout = new RelativeLayout(context);
        footerLayout.setBackgroundColor(Color.TRANSPARENT);
        footerLayout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerLayout.setLayoutParams(layoutParams);

        TextView textView = new TextView(context);
        // The text view needs an id so the tap panel can be placed above it; View.generateViewId
        // exists only from API 17, so older devices use a fixed resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setId(View.generateViewId());
        } else {
            textView.setId(R.string.footerTextId);
        }
        textView.setText(footerText);
        textView.setTextSize(HEADER_FOOTER_TEXT_SIZE);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(footerColor);
        textView.setBackgroundColor(footerBackground);
        // The text is FOOTER_HEIGHT tall and pinned to the bottom of the footer.
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(FOOTER_HEIGHT));
        textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textView.setLayoutParams(textViewLayoutParams);
        footerLayout.addView(textView);

        // The panel is 125 dp tall over a gray gradient; its 60 dp top padding pushes the
        // half-transparent icon-and-text row toward the panel's lower part, just above the footer
        // text. Its horizontal padding is 5 raw pixels.
        if (format.equals("video")) {
            LinearLayout tapToLearnMoreLayout = new LinearLayout(context);
            tapToLearnMoreLayout.setId(R.string.tapToLearnMoreLayout);
            tapToLearnMoreLayout.setOrientation(LinearLayout.HORIZONTAL);
            tapToLearnMoreLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            tapToLearnMoreLayout.setBackground(Controller.getInstance().getContext().getResources().getDrawable(R.drawable.gray_gradient));
            tapToLearnMoreLayout.setPadding(5, dpToPx(60), 5, 0);
            RelativeLayout.LayoutParams tapToLearnMoreLpm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(125));
            tapToLearnMoreLpm.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tapToLearnMoreLpm.addRule(RelativeLayout.ABOVE, textView.getId());
            tapToLearnMoreLayout.setLayoutParams(tapToLearnMoreLpm);

            ImageView tapIcon = new ImageView(context);
            tapIcon.setImageResource(R.drawable.ic_tap);
            tapIcon.setBackgroundColor(Color.TRANSPARENT);

            TextView tapText = new TextView(context);
            tapText.setText(TAP_TO_LEARN_MORE);
            tapText.setTextSize(HEADER_FOOTER_TEXT_SIZE + 1);
            tapText.setTypeface(null, Typeface.BOLD);
            tapText.setPadding(dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING));
            tapText.setGravity(Gravity.START);
            tapText.setTextColor(Color.WHITE);
            tapText.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout tapRowLayout = new LinearLayout(context);
            tapRowLayout.setAlpha(0.5f);

            tapRowLayout.addView(tapIcon);
            tapRowLayout.addView(tapText);

            tapToLearnMoreLayout.addView(tapRowLayout);

            footerLayout.addView(tapToLearnMoreLayout);
        }

        return footerLayout;
    }

    /**
     * Creates a 4 dp white horizontal bar at the bottom with progress 0. It starts GONE, so
     * whoever adds it must make it visible.
     */
    public static ProgressBar initProgressBar() {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgress(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            // Below Lollipop, progress tinting is unavailable, so a filter is applied to the
            // indeterminate drawable instead.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.height = dpToPx(4);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setVisibility(View.GONE);

        return progressBar;
    }


}
