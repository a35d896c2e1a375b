/*
 * Builds interscroller ad units and the header, footer and progress-bar views drawn over them.
 * createAdUnit maps the server format to one of two nested ad classes and stores a normalized
 * format, "html" or "video", which later decides whether the footer gets a tap overlay. Both
 * classes read reveal, sticky, holdPeriod and maxAcceleration from the JSON data. Both build the
 * footer and then the header, append them after the ad's existing children, and start with the
 * footer locked; the video ad does this in render and the display ad in preload.
 * showHeaderAndRemoveFooter and releaseDwell then move the content and the bars between the two
 * dwell states, and every size is given in dp and converted by dpToPx.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

    /**
     * Maps "mraidTag", "jsTag" and "html" to a display ad with format "html", and "videoVast" to a
     * video ad with format "video". Any other value returns null, so callers must check the
     * result, and a null format throws NullPointerException from the string switch.
     */
    static AdUnit createAdUnit(
            String format,
            String placementId,
            JSONObject data,
            JSONObject offering) {
        AdUnit unit = null;

        switch (format) {
            case "mraidTag":
            case "jsTag":
            case "html":
                unit = new InterscrollerDisplayAd(placementId, data, offering);
                unit.setFormat("html");
                break;
            case "videoVast":
                unit = new InterscrollerVideoAd(placementId, data, offering);
                unit.setFormat("video");
                break;
        }

        return unit;
    }

    /**
     * Sizes are in dp and only become pixels through dpToPx; on a density-3.0 screen HEADER_HEIGHT
     * becomes 90 px. HEADER_HEIGHT is also the offset used to push content below the header.
     */
    public static final int HEADER_HEIGHT = 30;
    public static final int FOOTER_HEIGHT = 30;
    public static final int HEADER_FOOTER_TEXT_SIZE = 14;
    public static final int HEADER_FOOTER_TEXT_PADDING = 5;
    /**
     * SPONSORED only heads a sticky ad with a positive holdPeriod; every other ad shows
     * SCROLL_TO_CONTINUE_WITH_CONTENT in its header.
     */
    public final static String SPONSORED = "Sponsored";
    public final static String SCROLL_TO_CONTINUE_WITH_CONTENT = "Scroll to continue with content";
    public final static String TAP_TO_LEARN_MORE = "Tap to Learn More";

    /**
     * Returns a transparent bar HEADER_HEIGHT dp tall that holds one bold, centred TextView inside
     * a full-width LinearLayout. The views are built on the application context of the Controller,
     * not on the context passed to render.
     */
    private static RelativeLayout createHeaderLayout(String placementId, String text) {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        int tintColor = Color.WHITE;
        int headerFooterColor = InterscrollerPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;

        try {
            // Only DioSdkException is caught, so the white text and default background stay when
            // the lookup fails. A placement that is not an InterscrollerPlacement would throw
            // ClassCastException out of this method.
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance()
                    .getPlacement(placementId);
            tintColor = placement.getHeaderColor();
            headerFooterColor = placement.getHeaderBackgroundColor();
        } catch (DioSdkException e) {
            e.printStackTrace();
        }

        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);
        headerLayout.setPadding(0, 0, 0, 0);
        // The height is fixed at HEADER_HEIGHT dp and the 5 dp padding of the text sits inside it;
        // Gravity.TOP applies when the parent honours FrameLayout parameters.
        android.widget.FrameLayout.LayoutParams headerLayoutParams = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(HEADER_HEIGHT));
        headerLayoutParams.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(headerLayoutParams);

        TextView sponsored = new TextView(context);
        sponsored.setText(text);
        sponsored.setTextSize(HEADER_FOOTER_TEXT_SIZE);
        sponsored.setTypeface(null, Typeface.BOLD);
        sponsored.setPadding(dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING));
        sponsored.setGravity(Gravity.CENTER_HORIZONTAL);
        sponsored.setTextColor(tintColor);
        sponsored.setBackgroundColor(headerFooterColor);
        RelativeLayout.LayoutParams sponsoredLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        sponsoredLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sponsored.setLayoutParams(sponsoredLayoutParams);

        // The text is wrapped rather than added directly, so the header has two levels, header
        // then wrapper then text. Callers only change the visibility and translation of the outer
        // layout.
        LinearLayout clickThrough = new LinearLayout(context);
        clickThrough.setOrientation(LinearLayout.HORIZONTAL);
        clickThrough.setBackgroundColor(Color.TRANSPARENT);
        clickThrough.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams clickThroughLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        clickThroughLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        clickThrough.setLayoutParams(clickThroughLayoutParams);
        clickThrough.addView(sponsored);

        headerLayout.addView(clickThrough);

        return headerLayout;
    }

    /**
     * Returns a bottom-aligned root whose first child is the scroll-to-continue TextView, a fact
     * that callers rely on through getChildAt(0). When the format is "video", a second child, the
     * tap overlay, is added above that text.
     */
    @SuppressLint("ResourceType")
    private static RelativeLayout createFooterLayout(String placementId, String format) {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        int tintColor = Color.WHITE;
        int headerFooterColor = InterscrollerPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;

        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance()
                    .getPlacement(placementId);
            tintColor = placement.getFooterColor();
            headerFooterColor = placement.getFooterBackgroundColor();
        } catch (DioSdkException e) {
            e.printStackTrace();
        }


        RelativeLayout rootRelativeLayout = new RelativeLayout(context);
        rootRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        rootRelativeLayout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootRelativeLayout.setLayoutParams(rootLayoutParams);

        TextView scrollToContinue = new TextView(context);
        // The text needs an id because the tap overlay's ABOVE rule refers to it.
        // View.generateViewId exists from API 17, so older devices reuse a fixed resource id.
        if (Build.VERSION.SDK_INT >= 17) {
            scrollToContinue.setId(View.generateViewId());
        } else {
            scrollToContinue.setId(R.string.footerTextId);
        }
        scrollToContinue.setText(SCROLL_TO_CONTINUE_WITH_CONTENT);
        scrollToContinue.setTextSize(HEADER_FOOTER_TEXT_SIZE);
        scrollToContinue.setTypeface(null, Typeface.BOLD);
        scrollToContinue.setPadding(dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING), dpToPx(HEADER_FOOTER_TEXT_PADDING));
        scrollToContinue.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollToContinue.setTextColor(tintColor);
        scrollToContinue.setBackgroundColor(headerFooterColor);
        // The text is FOOTER_HEIGHT dp tall and is pinned to the bottom of the root.
        RelativeLayout.LayoutParams scrollToContinueLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPx(FOOTER_HEIGHT));
        scrollToContinueLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollToContinueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scrollToContinue.setLayoutParams(scrollToContinueLayoutParams);

        rootRelativeLayout.addView(scrollToContinue);

        // Only the "video" format that createAdUnit sets gets the overlay; display ads get just
        // the text.
        if (format.equals("video")) {
            LinearLayout tapToLearnMoreLayout = new LinearLayout(context);
            // The video ad finds the overlay by this id to attach its click listener, so the id is
            // set on every API level.
            tapToLearnMoreLayout.setId(R.string.tapToLearnMoreLayout);
            tapToLearnMoreLayout.setOrientation(LinearLayout.HORIZONTAL);
            tapToLearnMoreLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // setBackground(Drawable) exists from API 16, so older devices show the overlay
            // without the gradient.
            if (Build.VERSION.SDK_INT >= 16) {
                tapToLearnMoreLayout.setBackground(Controller.getInstance().getContext().getResources().getDrawable(R.drawable.gray_gradient));
            }
            // The overlay is 125 dp tall, and its 60 dp top padding pushes the icon and label
            // toward its lower edge, just above the footer text. The side padding of 5 is in raw
            // pixels, not dp.
            tapToLearnMoreLayout.setPadding(5, dpToPx(60), 5, 0);
            RelativeLayout.LayoutParams tapToLearnMoreLayoutLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(125));
            tapToLearnMoreLayoutLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tapToLearnMoreLayoutLayoutParams.addRule(RelativeLayout.ABOVE, scrollToContinue.getId());
            tapToLearnMoreLayout.setLayoutParams(tapToLearnMoreLayoutLayoutParams);

            ImageView tapImage = new ImageView(context);
            tapImage.setImageResource(R.drawable.ic_tap);
            tapImage.setBackgroundColor(Color.TRANSPARENT);

            TextView tapToLearnMore = new TextView(context);
            tapToLearnMore.setText(TAP_TO_LEARN_MORE);
            tapToLearnMore.setTextSize(15);
            tapToLearnMore.setTypeface(null, Typeface.BOLD);
            tapToLearnMore.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            tapToLearnMore.setGravity(Gravity.START);
            tapToLearnMore.setTextColor(Color.WHITE);
            tapToLearnMore.setBackgroundColor(Color.TRANSPARENT);

            // A LinearLayout without setOrientation lays out horizontally, so the icon and label
            // sit side by side. Alpha 0.5 makes both half transparent.
            LinearLayout nestVerticalLayout = new LinearLayout(context);
            nestVerticalLayout.setAlpha(0.5f);
            nestVerticalLayout.addView(tapImage);
            nestVerticalLayout.addView(tapToLearnMore);

            tapToLearnMoreLayout.addView(nestVerticalLayout);

            rootRelativeLayout.addView(tapToLearnMoreLayout);
        }

        return rootRelativeLayout;
    }

    /**
     * Creates a white horizontal bar 4 dp tall at progress 0, starting GONE, so nothing shows
     * until a caller changes its visibility. API 21+ tints the progress through a tint list; older
     * versions tint the indeterminate drawable instead.
     */
    public static ProgressBar initProgressBar() {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgress(0);
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        android.widget.FrameLayout.LayoutParams progressBarLayoutParams = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.BOTTOM;
        progressBarLayoutParams.height = dpToPx(4);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setVisibility(View.GONE);
        return progressBar;
    }

    /**
     * VAST video ad. preload parses the media file and downloads its url. render builds the
     * player, places the video below the header, ties viewability to play, pause and the
     * impression, adds the footer and header over the player view, and starts playback from the
     * file.
     */
    public static class InterscrollerVideoAd extends VastAd implements InterscrollerAdInterface {
        public final static String TAG = "InterscrollerVideoAd";
        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        private TextView scrollToContinue ;
        private ProgressBar progressBar;
        private ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(5);
        private boolean reveal;
        private boolean sticky;
        private int holdPeriod;
        private int maxAcceleration;
        /**
         * Set to true by render and changed only through lockFooter; nothing in this class sets it
         * back to false.
         */
        public boolean isFooterLocked;

        /**
         * Keys missing from data fall back to false, false, 0 and 0 instead of throwing; data
         * itself must not be null.
         */
        public InterscrollerVideoAd(String placementId, JSONObject data, JSONObject offerData) {
            super(placementId, data, offerData);
            this.reveal = data.optBoolean("reveal", false);
            this.sticky = data.optBoolean("sticky", false);
            this.holdPeriod = data.optInt("holdPeriod", 0);
            this.maxAcceleration = data.optInt("maxAcceleration", 0);
        }

        @Override
        public boolean isReadyToPlay(Context context) {
            return true;
        }

        @SuppressLint("ResourceType")
        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference(context);
            renderAdComponents();

            // Relies on renderAdComponents having built a CustomVideoView with id
            // R.string.videoView that uses RelativeLayout params. The top margin places the video
            // below the header, and the integer half-header translation shifts it further down; at
            // density 3 that is a 90 px margin plus a 45 px shift.
            CustomVideoView customVideoView = ((ViewGroup) this.player.getView()).findViewById(R.string.videoView);
            RelativeLayout.LayoutParams videoViewLayoutParams = (RelativeLayout.LayoutParams) customVideoView.getLayoutParams();
            videoViewLayoutParams.topMargin = dpToPx(HEADER_HEIGHT);
            customVideoView.setTranslationY(dpToPx(HEADER_HEIGHT) / 2);

            this.beenRendered = true;

            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int viewability, ViewabilityMeasurer.POSITION posistion) {
                    // The threshold is strictly above 50, so a reading of exactly 50 counts as
                    // hidden and pauses playback. An impression needs an ad that is not yet
                    // impressed, not sticky, and at least the Controller's tracking percent
                    // visible, so sticky video ads are never marked here.
                    boolean isVisible = viewability > 50;

                    player.setVisible(isVisible);

                    if (isVisible) {
                        if (!impressed && !sticky && viewability >= Controller.getInstance().getImpTrackingPercent()) {
                            markImpressed();
                        }

                        // Resumes only if the measurer's getLastViewability() is also above 50,
                        // not just the value passed to this callback.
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
            // The listener is registered before tracking starts, so the first reading reaches it.
            viewabilityMeasurer.track(this.player.getView());

            // Adding at index getChildCount() appends the footer as the last child, drawing it
            // over the video; the header is appended after it and ends up on top.
            footerLayout = createFooterLayout(getPlacementId(), getFormat());
            player.getView().addView(footerLayout, player.getView().getChildCount());
            // createFooterLayout adds the text first, so child 0 is the TextView.
            scrollToContinue = (TextView) footerLayout.getChildAt(0);

            // Non-sticky ads collapse the text to zero height. Sticky ads keep its space but hide
            // it until releaseDwell sets it VISIBLE.
            if (!this.sticky) {
                scrollToContinue.getLayoutParams().height = 0;
            } else {
                scrollToContinue.setVisibility(View.INVISIBLE);
            }
            // The footer starts one header height lower, and releaseDwell moves it up by 30 dp,
            // the same amount; at density 3 it goes from +90 px back to 0 on API 16+.
            footerLayout.setTranslationY(dpToPx(HEADER_HEIGHT));
            lockFooter(true);

            if (sticky && holdPeriod > 0) {
                headerLayout = createHeaderLayout(getPlacementId(), SPONSORED);
            } else {
                headerLayout = createHeaderLayout(getPlacementId(), SCROLL_TO_CONTINUE_WITH_CONTENT);
            }
            player.getView().addView(headerLayout, player.getView().getChildCount());

            player.getView().setBackgroundColor(Color.BLACK);

            // findViewById returns null when the format is not "video" and no overlay exists;
            // tapping the overlay redirects to clickUrl.
            LinearLayout tapToLearnMore = footerLayout.findViewById(R.string.tapToLearnMoreLayout);
            if (tapToLearnMore != null) {
                tapToLearnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirect(clickUrl);
                    }
                });
            }

            // Playback starts last, after all overlays and the viewability tracking are in place.
            playFromFile();
        }

        @Override
        public void preload() {
            try {
                parseMediaFile();
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
            }

            if (this.videoData == null) {
                for (AdUnit.OnPreloadListener listener : this.preloadListeners) {
                    listener.onError();
                }

                return;
            }

            this.url = videoData.optString("url");
            FileLoader fileLoader = new FileLoader(this.url);
            fileLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    Log.i(TAG, "Media file loaded successfully");
                    Controller.getInstance().logMessage("Media file loaded successfully",
                            3, TAG);
                    for (AdUnit.OnPreloadListener listener : preloadListeners) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onLoadError() {
                    for (AdUnit.OnPreloadListener listener : preloadListeners) {
                        listener.onError();
                    }
                }
            });
            fileLoader.exec();

            callMetricAdLoad();
        }

        @Override
        protected void setVideoFeatures() {
            player.setFeature("defaultMute", data.optBoolean("defaultMute", false));
            player.setFeature("soundControl", true);
            player.setFeature("interscrollerStyle", true);
            player.setFeature("showTimer", false);
            player.setFeature("continuous", true);
            player.setFeature("viewabilityChange", true);
        }

        @Override
        public ProgressBar addProgressBar() {
            if (progressBar == null) {
                progressBar = initProgressBar();

                player.getView().addView(progressBar);
                RelativeLayout.LayoutParams progressBarLayoutParams =
                        (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            return progressBar;
        }

        @Override
        public RelativeLayout getHeaderLayout() {
            return headerLayout;
        }

        @Override
        public RelativeLayout getFooterLayout() {
            return footerLayout;
        }

        @Override
        public TextView getScrollToContinue() {
            return scrollToContinue;
        }

        @Override
        public void close() {
            super.close();
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        @Override
        public boolean isReveal() {
            return reveal;
        }

        @Override
        public boolean isSticky() {
            return sticky;
        }

        @Override
        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }

        @Override
        public int getHoldPeriod() {
            return holdPeriod;
        }

        @Override
        public boolean isFooterLocked() {
            return isFooterLocked;
        }

        @Override
        public void lockFooter(boolean lockFooter) {
            isFooterLocked = lockFooter;
        }

        /**
         * Does nothing for video; the video is sized in render instead.
         */
        @Override
        public void adjustLayoutSize(int viewHeight) {
        }

        @Override
        public int getMaxAcceleration() {
            return maxAcceleration;
        }

        @Override
        public void showHeaderAndRemoveFooter() {
            if (!wasShown()) return;

            player.getSurfaceView().setTranslationY(dpToPx(15));
            getScrollToContinue().setVisibility(View.GONE);
            getHeaderLayout().setVisibility(View.VISIBLE);
            getFooterLayout().setVisibility(View.GONE);
        }

        @Override
        public void releaseDwell() {
            getScrollToContinue().setVisibility(View.VISIBLE);

            Runnable removeHeaderRunnable = new Runnable() {
                @Override
                public void run() {
                    getHeaderLayout().setVisibility(View.GONE);
                }
            };
            if (Build.VERSION.SDK_INT >= 16) {
                player.getSurfaceView().animate().translationYBy(-dpToPx(30)).start();
                getFooterLayout().animate().translationYBy(-dpToPx(30)).start();
                getHeaderLayout().animate().translationYBy(-dpToPx(30)).withEndAction(removeHeaderRunnable).start();
            } else {
                player.getSurfaceView().setTranslationY(-dpToPx(30));
                getFooterLayout().setTranslationY(-dpToPx(30));
                getHeaderLayout().setTranslationY(-dpToPx(30));
                getHeaderLayout().setVisibility(View.GONE);
            }
        }
    }

    /**
     * HTML ad shown in a WebView. preload appends the footer and header to adLayout, and render
     * attaches the open listener, makes adLayout fill its parent and applies the placement
     * background. adjustLayoutSize fits the WebView to BASE_ASPECT_RATIO, and close collapses the
     * view and releases the WebView.
     */
    public static class InterscrollerDisplayAd extends HtmlAd implements InterscrollerAdInterface {
        public final static String TAG = "InterscrollerDisplay";
        private RelativeLayout headerLayout;
        RelativeLayout footerLayout;
        private TextView scrollToContinue ;
        ProgressBar progressBar;
        ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(5);
        private boolean reveal;
        boolean sticky;
        private int holdPeriod;
        private boolean scaleWebviewToAd;
        private int maxAcceleration;
        public boolean isFooterLocked;
        /**
         * The target ratio is width divided by height; adjustLayoutSize compares it with
         * deviceWidth / viewHeight.
         */
        public final static double BASE_ASPECT_RATIO = 0.6666;

        public InterscrollerDisplayAd(String placementId, JSONObject data, JSONObject offerData) {
            super(placementId, data, offerData);
            this.reveal = data.optBoolean("reveal", false);
            this.sticky = data.optBoolean("sticky", false);
            this.holdPeriod = data.optInt("holdPeriod", 0);
            this.maxAcceleration = data.optInt("maxAcceleration", 0);
            // Unlike the other flags, this one defaults to true when the key is missing.
            this.scaleWebviewToAd = data.optBoolean("scaleWebviewToAd", true);
        }

        @Override
        public void close() {
            super.close();
            if (getView() != null && getView().getLayoutParams() != null) {
                getView().getLayoutParams().height = 0;
                getView().requestLayout();
                if (this.viewabilityMeasurer != null) {
                    this.viewabilityMeasurer.stopTracking();
                }
            }
            if (this.webView != null) {
                webView.destroy();
            }
        }

        @Override
        public void render(Context context) {
            // The context is kept only through a WeakReference.
            this.context = new WeakReference(context);
            // renderComponents must create container and adLayout first. The params are changed in
            // place, which assumes RelativeLayout params, and they take effect on the next layout
            // pass.
            renderComponents(context);

            container.setOnOpenListener(new InterscrollerDisplayOpenListener(this));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.adLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            try {
                // If the lookup throws DioSdkException, adLayout keeps its current background.
                int backgroundColor = ((InterscrollerPlacement) Controller.getInstance().getPlacement(placementId)).getBackGroundColor();
                this.adLayout.setBackgroundColor(backgroundColor);
            } catch (DioSdkException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void adjustLayoutSize(int viewHeight) {
            if (!this.scaleWebviewToAd) {
                FrameLayout.LayoutParams webviewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                webviewLayoutParams.topMargin = dpToPx(HEADER_HEIGHT);
                return;
            }

            FrameLayout.LayoutParams webviewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            double deviceWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
            if ((deviceWidth / viewHeight) < BASE_ASPECT_RATIO) {
                int webViewHeight = (int) (deviceWidth / BASE_ASPECT_RATIO);
                webviewLayoutParams.height = webViewHeight;
                webviewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                webviewLayoutParams.topMargin = dpToPx(HEADER_HEIGHT / 2);
                webviewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            } else {
                // Wider screens fill the height under the header and derive the width. For
                // example, viewHeight 1400 with dpToPx(HEADER_HEIGHT) = 90 gives height 1310
                // and width (int)(1310 * 0.6666) = 873.
                int webViewHeight = viewHeight - dpToPx(HEADER_HEIGHT);
                webviewLayoutParams.height = webViewHeight;
                webviewLayoutParams.width = (int) (webViewHeight * BASE_ASPECT_RATIO);
                webviewLayoutParams.topMargin = dpToPx(HEADER_HEIGHT);
                webviewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            }
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        @Override
        public View getView() {
            // Returns the container's layout, which is the view that close collapses.
            return container.getLayout();
        }

        @Override
        public boolean isReadyToPlay(Context context) {
            return SafeWebView.isWebViewPackageExisted(context);
        }

        public Container getContainer() {
            return container;
        }


        @Override
        public void setupContainerFeatures() {
        }

        @Override
        protected void scaleWebivew() {
            int height = getHeight();
            if (height >= 0) {
                this.webView.setInitialScale(height);
            }
        }

        @Override
        public void preload() {
            super.preload();
            if (this.adLayout == null) {
                return;
            }

            footerLayout = createFooterLayout(getPlacementId(), getFormat());
            this.adLayout.addView(footerLayout, this.adLayout.getChildCount());
            scrollToContinue = (TextView) footerLayout.getChildAt(0);

            if (!this.sticky) {
                this.scrollToContinue.setVisibility(View.GONE);
            } else {
                this.scrollToContinue.setVisibility(View.INVISIBLE);
            }
            footerLayout.setTranslationY(dpToPx(HEADER_HEIGHT));
            lockFooter(true);

            if (sticky && holdPeriod > 0) {
                headerLayout = createHeaderLayout(getPlacementId(), SPONSORED);
            } else {
                headerLayout = createHeaderLayout(getPlacementId(), SCROLL_TO_CONTINUE_WITH_CONTENT);
            }
            this.adLayout.addView(headerLayout, this.adLayout.getChildCount());

            if (sticky) {
                progressBar = initProgressBar();
            }
        }

        @Override
        public ProgressBar addProgressBar() {
            if (progressBar == null) {
                progressBar = initProgressBar();
            }
            ViewGroup parent = (ViewGroup)progressBar.getParent();
            if (parent != null) {
                parent.removeView(progressBar);
            }
            this.adLayout.addView(progressBar);
            return progressBar;
        }

        @Override
        public RelativeLayout getHeaderLayout() {
            return headerLayout;
        }

        @Override
        public RelativeLayout getFooterLayout() {
            return footerLayout;
        }

        @Override
        public TextView getScrollToContinue() {
            return scrollToContinue;
        }

        @Override
        public void openUri(Uri uri) {
            super.openUri(uri);

            if (this.clickListener != null) {
                this.clickListener.onClick();
            }
        }

        @Override
        public void fallback() {
            this.setFallbackTriggered(true);
            callMetricTracking("fallback");
            for (AdUnit.OnPreloadListener listener : this.preloadListeners) {
                listener.onNoFill();
            }
        }

        @Override
        public void useCustomClose(boolean useCustomCLose) {
        }

        @Override
        public int getMaxAcceleration() {
            return maxAcceleration;
        }

        @Override
        public String getPlacementType() {
            return this.placementType;
        }

        @Override
        public boolean isReveal() {
            return reveal;
        }

        @Override
        public boolean isSticky() {
            return sticky;
        }

        @Override
        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }

        @Override
        public int getHoldPeriod() {
            return holdPeriod;
        }

        @Override
        public boolean isFooterLocked() {
            return isFooterLocked;
        }

        @Override
        public void lockFooter(boolean locked) {
            isFooterLocked = locked;
        }

        @Override
        public void releaseDwell() {
            getScrollToContinue().setVisibility(View.VISIBLE);

            Runnable removeHeaderRunnable = new Runnable() {
                @Override
                public void run() {
                    getHeaderLayout().setVisibility(View.GONE);
                }
            };
            if (Build.VERSION.SDK_INT >= 16) {
                webView.animate().translationYBy(-dpToPx(30)).start();
                getFooterLayout().animate().translationYBy(-dpToPx(30)).start();
                getHeaderLayout().animate().translationYBy(-dpToPx(30)).withEndAction(removeHeaderRunnable).start();
            } else {
                webView.setY(-dpToPx(30));
                getFooterLayout().setY(-dpToPx(30));
                getHeaderLayout().setY(-dpToPx(30));
                getHeaderLayout().setVisibility(View.GONE);
            }
        }

        @Override
        public void showHeaderAndRemoveFooter() {
            if (!wasShown()) return;

            int paddingToCenter;
            if (!scaleWebviewToAd) {
                paddingToCenter = 0;
            } else {
                paddingToCenter = (this.adLayout.getHeight() - webView.getHeight() - dpToPx(HEADER_HEIGHT)) / 2;
            }
            webView.setY(dpToPx(HEADER_HEIGHT) + paddingToCenter);
            getScrollToContinue().setVisibility(View.GONE);
            getHeaderLayout().setVisibility(View.VISIBLE);
            getFooterLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Uses the display metrics of the Controller context, and the int cast truncates; at density
     * 2.75, 30 dp is 82.5 and becomes 82.
     */
    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Controller.getInstance().getContext().getResources().getDisplayMetrics());
    }

}
