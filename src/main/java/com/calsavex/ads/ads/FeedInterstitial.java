/*
 * Builds feed interstitial ad units from a format string and adds views built in code: a
 * "Sponsored" header, a "Scroll to continue" footer and a thin progress bar. createAd maps several
 * display-like formats to an HTML-based unit and "videoVast" to a VAST video unit, and records the
 * format each will report. Both units read reveal, sticky and holdPeriod from their data and track
 * their view with a ViewabilityMeasurer to drive impressions. The header and footer builders read
 * the unit from one static field, so a unit must store itself there before calling them. The
 * footer adds a tap prompt only for video.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.FeedInterstitialPlacement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.FeedInterstittialAdInterface;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * A clss used as a container for the different types of feed interstitial units.
 *
 */
public class FeedInterstitial {
    public static final String TAG = "FeedInterstitial";

    /**
     * createHeader and createFooter read this field, so each unit sets it to itself right before
     * calling them.
     */
    private static AdUnit adUnit = null;

    /**
     * Returns null for any unknown format, so callers must check for it. For example, "mraidTag"
     * gives a display unit whose format becomes "html", while "videoVast" gives a video unit with
     * format "video", which createFooter later checks for. The new unit is also left in the static
     * field.
     */
    static AdUnit createAd(String format, String requestId, JSONObject data, JSONObject offering) {

        switch (format) {
            case "display":
            case "video":
            case "mraidTag":
            case "jsTag":
            case "html":
                adUnit = new FeedInterstitialDisplayAd(requestId, data, offering);
                adUnit.setFormat("html");
                break;
            case "videoVast":
                adUnit = new FeedInterstitialVideoAd(requestId, data, offering);
                adUnit.setFormat("video");
                break;
            default:
                return null;
        }

        return adUnit;
    }


    /**
     * Builds a transparent top bar holding a bold, centered "Sponsored" label with 5 by 8 dp
     * padding. Its colors come from the placement found by the static unit's placement id. If that
     * lookup throws DioSdkException, white text on the dark default background is used instead.
     */
    private static RelativeLayout createHeader() {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        int color;
        int backgroundColor;
        try {
            // The cast requires the placement registered under this id to be a feed interstitial
            // placement.
            FeedInterstitialPlacement placement = (FeedInterstitialPlacement) (Controller.getInstance()
                    .getPlacement(adUnit.getPlacementId()));

            color = placement.getHeaderColor();
            backgroundColor = placement.getHeaderBackgroundColor();

        } catch (DioSdkException e){
            e.printStackTrace();
            color = FeedInterstitialPlacement.DEFAULT_HEADER_AND_FOOTER_COLOR;
            backgroundColor = FeedInterstitialPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;
        }
        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);
        headerLayout.setPadding(0,0,0,0);
        FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerLayoutParams.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(headerLayoutParams);

        TextView headerTextView = new TextView(context);
        headerTextView.setText("Sponsored");
        headerTextView.setTextSize(18);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setPadding(dpToPx(5),dpToPx(8),dpToPx(5),dpToPx(8));
        headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        headerTextView.setTextColor(color);
        headerTextView.setBackgroundColor(backgroundColor);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerTextView.setLayoutParams(headerParams);

        LinearLayout headerContentLayout = new LinearLayout(context);
        headerContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerContentLayout.setBackgroundColor(Color.TRANSPARENT);
        headerContentLayout.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams headerLayout2Params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerLayout2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerContentLayout.setLayoutParams(headerLayout2Params);

        headerContentLayout.addView(headerTextView);

        headerLayout.addView(headerContentLayout);

        return headerLayout;
    }

    /**
     * Builds a transparent bar pinned to the parent's bottom, with a bold "Scroll to continue with
     * content" label as its first child. The units later fetch that label with getChildAt(0), so
     * it must stay first. Colors follow the same placement lookup and fallback as the header.
     */
    @SuppressLint("ResourceType")
    private static RelativeLayout createFooter() {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        int color;
        int backgroundColor;
        try {
            FeedInterstitialPlacement placement = (FeedInterstitialPlacement) (Controller.getInstance()
                    .getPlacement(adUnit.getPlacementId()));

            color = placement.getFooterColor();
            backgroundColor = placement.getFooterBackgroundColor();

        } catch (DioSdkException e){
            e.printStackTrace();
            color = FeedInterstitialPlacement.DEFAULT_HEADER_AND_FOOTER_COLOR;
            backgroundColor = FeedInterstitialPlacement.DEFAULT_HEADER_AND_FOOTER_BACKGROUND_COLOR;
        }

        //footer
        RelativeLayout footerLayout = new RelativeLayout(context);
        footerLayout.setBackgroundColor(Color.TRANSPARENT);
        footerLayout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerLayout.setLayoutParams(footerLayoutParams);

        TextView footerTextView = new TextView(context);
        // The label needs an id so the tap prompt can be placed above it. View.generateViewId
        // exists only from API 17, so older devices reuse a resource id as the view id, which the
        // SuppressLint on this method permits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            footerTextView.setId(View.generateViewId());
        }else{
            footerTextView.setId(R.string.footerTextId);
        }

        footerTextView.setText("Scroll to continue with content");
        footerTextView.setTextSize(18);
        footerTextView.setTypeface(null, Typeface.BOLD);
        footerTextView.setPadding(dpToPx(5), dpToPx(8), dpToPx(5), dpToPx(8));
        footerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        footerTextView.setTextColor(color);
        footerTextView.setBackgroundColor(backgroundColor);

        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerTextView.setLayoutParams(footerParams);

        footerLayout.addView(footerTextView);

        // Only units whose format is "video" (the VAST unit) get the "Tap to Learn More" prompt.
        // It is a 125 dp gradient strip placed above the label, holding a half-transparent row
        // with the tap icon and text. Display units, whose format is "html", skip this block.
        if (adUnit.getFormat().equals("video")) {
            LinearLayout tapToLearnMoreLayout = new LinearLayout(context);
            tapToLearnMoreLayout.setOrientation(LinearLayout.HORIZONTAL);
            tapToLearnMoreLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The gradient is set only on API 16 and up, where View.setBackground exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Resources res = Controller.getInstance().getContext().getResources();
                tapToLearnMoreLayout.setBackground(res.getDrawable(R.drawable.gray_gradient));
            }
            // The 60 dp top padding pushes the icon and text toward the lower part of the 125 dp
            // strip.
            tapToLearnMoreLayout.setPadding(5, dpToPx(60), 5, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            }
            RelativeLayout.LayoutParams tapToLearnMoreLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, dpToPx(125));
            tapToLearnMoreLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tapToLearnMoreLayoutParams.addRule(RelativeLayout.ABOVE, footerTextView.getId());
            tapToLearnMoreLayout.setLayoutParams(tapToLearnMoreLayoutParams);


            ImageView tapImg = new ImageView(context);
            tapImg.setImageResource(R.drawable.ic_tap);
            tapImg.setBackgroundColor(Color.TRANSPARENT);

            TextView tapToLearnMoreText = new TextView(context);
            tapToLearnMoreText.setText("Tap to Learn More");
            tapToLearnMoreText.setTextSize(18);
            tapToLearnMoreText.setTypeface(null, Typeface.BOLD);
            tapToLearnMoreText.setPadding(5, 5, 5, 8);
            tapToLearnMoreText.setGravity(Gravity.START);
            tapToLearnMoreText.setTextColor(Color.WHITE);
            tapToLearnMoreText.setBackgroundColor(Color.TRANSPARENT);
            tapToLearnMoreText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {}
            });

            LinearLayout tapBackground = new LinearLayout(context);
            // setAlpha exists only from API 11, so older devices show the row fully opaque.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tapBackground.setAlpha(0.5f);
            }
            tapBackground.addView(tapImg);
            tapBackground.addView(tapToLearnMoreText);

            tapToLearnMoreLayout.addView(tapBackground);

            footerLayout.addView(tapToLearnMoreLayout);
        }

        return footerLayout;
    }

    /**
     * Builds a 4 dp horizontal bar aimed at the bottom edge, starting at 0 progress. It is hidden
     * as GONE until a caller changes its visibility.
     */
    private static ProgressBar createProgressBar() {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgress(0);
        // Tinting through setProgressTintList needs API 21. Older devices get a white color filter
        // on the indeterminate drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        progressBarParams.gravity = Gravity.BOTTOM;
        progressBarParams.height = dpToPx(4);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setVisibility(View.GONE);

        return progressBar;
    }

    /**
     * On a screen with density 2.0, dpToPx(8) gives 16 and dpToPx(125) gives 250. The int cast
     * drops any fraction.
     */
    private static int dpToPx(int dp) {
        Context context = Controller.getInstance().getContext();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Subclass of feed interstitial ad unit. Represents Video type of feed interstitial content
     */
    public static class FeedInterstitialVideoAd extends VastAd implements FeedInterstittialAdInterface{
        public final static String TAG = "FeedInterstitialVideoAd";

        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        private TextView scrollToContinue;
        private ViewabilityMeasurer viewabilityMeasurer;
        private ProgressBar progressBar;

        private boolean reveal;
        private boolean sticky;
        private int holdPeriod;

        /**
         * Reads reveal, sticky and holdPeriod from the ad data, defaulting to false, false and 0
         * when a key is absent.
         */
        public FeedInterstitialVideoAd(String requestId, JSONObject data, JSONObject optionalData) {
            super(requestId, data, optionalData);
            viewabilityMeasurer = new ViewabilityMeasurer(1L);

            this.reveal = data.optBoolean("reveal", false);
            this.sticky = data.optBoolean("sticky", false);
            this.holdPeriod = data.optInt("holdPeriod", 0);
        }

        /**
         * Configures the player for feed use. Mute follows the data's defaultMute flag (false if
         * absent), sound control and continuous play are on, the timer is hidden, and viewability
         * changes are enabled.
         */
        @Override
        protected void setVideoFeatures() {
            player.setFeature("defaultMute", data.optBoolean("defaultMute", false));
            player.setFeature("soundControl", true);
            player.setFeature("feedInterstitialStyle", true);
            player.setFeature("showTimer", false);
            player.setFeature("continuous", true);
            player.setFeature("viewabilityChange", true);

        }

        /**
         * Renders the player, then hooks viewability so playback follows visibility. It then adds
         * the footer and header above the player's existing children and starts playback from the
         * file. The static adUnit must be set before createFooter and createHeader run, since both
         * read it.
         */
        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);

            this.renderAdComponents();
            beenRendered = true;

            this.viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                public void onViewabilityChange(int fullViewability, ViewabilityMeasurer.POSITION position) {
                    // More than 50 percent counts as visible. For example, 51 marks the impression
                    // once and resumes a paused player, while 50 pauses a playing one. Resuming
                    // also requires the measurer's last stored reading to exceed 50.
                    boolean isVisible = fullViewability > 50;
                    player.setVisible(isVisible);
                    if (isVisible){
                        if (!impressed) markImpressed();
                        if (!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
                            player.resume();
                        }
                    } else if (player.isPlaying()) {
                        player.pause();
                    }
                }
            });

            this.viewabilityMeasurer.track(player.getView());

            FeedInterstitial.adUnit = this;
            footerLayout = createFooter();
            // Adding at the current child count draws the footer over the player's existing
            // children, and the header added afterwards is drawn over it too.
            player.getView().addView(footerLayout, player.getView().getChildCount());
            scrollToContinue = (TextView) footerLayout.getChildAt(0);
            // A non-sticky unit collapses the label to 0 height. A sticky one keeps the label's
            // space but hides it as INVISIBLE.
            if (!this.sticky) {
                scrollToContinue.setHeight(0);
            }else {
                scrollToContinue.setVisibility(View.INVISIBLE);
            }

            headerLayout = createHeader();
            player.getView().addView(headerLayout, player.getView().getChildCount());
            player.getView().setBackgroundColor(Color.BLACK);

            playFromFile();


        }

        /**
         * The parse exception is only printed; the outcome depends on whether videoData is null
         * afterwards. If it is null, every preload listener gets onError and nothing is
         * downloaded. Otherwise the file at videoData's url is loaded, and listeners get onLoaded
         * or onError from the loader. The load metric is sent right after exec is called.
         */
        public void preload() {

            try {
                this.parseMediaFile();
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
            }
            if (videoData == null) {
                for (OnPreloadListener listener: preloadListeners) {
                    listener.onError();
                }
                return;
            }

            url = videoData.optString("url");
            FileLoader fileLoader = new FileLoader(url);

            fileLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    for (OnPreloadListener listener: preloadListeners) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onLoadError() {
                    for (OnPreloadListener listener: preloadListeners) {
                        listener.onError();
                    }
                }
            });
            fileLoader.exec();
            this.callMetricAdLoad();
        }

        /**
         * Creates the bar on the first call, adds it as the top child of the player's view and
         * pins it to the bottom. Later calls return the same bar without adding it again.
         */
        public ProgressBar addProgressBar() {
            if(progressBar == null) {
                progressBar = createProgressBar();
                player.getView().addView(progressBar);
                ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            return progressBar;
        }

        public RelativeLayout getHeaderLayout(){
            return this.headerLayout;
        }
        public RelativeLayout getFooterLayout(){
            return this.footerLayout;
        }
        public TextView getScrollToContinue() {
            return  this.scrollToContinue;
        }

        /**
         * Unlike the display unit's close, this does not collapse the view's height.
         */
        @Override
        public void close() {
            super.close();
            viewabilityMeasurer.stopTracking();
            Controller.getInstance().setStoredContainer(null);
        }

        public ViewabilityMeasurer getViewablityMeasurer() { return this.viewabilityMeasurer; }

        public boolean isReveal() {
            return reveal;
        }

        public boolean isSticky() {
            return sticky;
        }

        public int getHoldPeriod() {
            return holdPeriod;
        }

        /**
         * Changing sticky after render does not re-apply the label height or visibility chosen
         * there.
         */
        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }
    }


    /**
     * HTML-based feed interstitial unit. Preload adds the header and footer to the ad layout,
     * render hooks viewability once the container opens, and close collapses the view to zero
     * height.
     */
    public static class FeedInterstitialDisplayAd extends HtmlAd implements FeedInterstittialAdInterface {
        public final static String TAG = "FeedInterstitialDisplay";
        private ViewabilityMeasurer viewabilityMeasurer;

        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        private TextView scrollToContinue;
        private ProgressBar progressBar;

        private boolean reveal;
        private boolean sticky;
        private int holdPeriod;

        /**
         * Uses the same data keys and defaults as the video unit.
         */
        public FeedInterstitialDisplayAd(String requestId, JSONObject data, JSONObject optionalData) {
            super(requestId, data, optionalData);
            viewabilityMeasurer = new ViewabilityMeasurer(1L);

            this.reveal = data.optBoolean("reveal", false);
            this.sticky = data.optBoolean("sticky", false);
            this.holdPeriod = data.optInt("holdPeriod", 0);
        }

        /**
         * Collapses the view to zero height so it stops taking space in the feed. Tracking stops
         * only when the view and its layout params exist, but the stored container is cleared in
         * every case.
         */
        @Override
        public void close() {
            super.close();

            if(this.getView() != null && this.getView().getLayoutParams() != null) {
                this.getView().getLayoutParams().height = 0;
                this.getView().requestLayout();
                if (this.viewabilityMeasurer != null) {
                    this.viewabilityMeasurer.stopTracking();
                }
            }

            Controller.getInstance().setStoredContainer(null);

        }

        public ViewabilityMeasurer getViewablityMeasurer() { return this.viewabilityMeasurer; }

        /**
         * Builds the components, then defers the measurement session, the onView callback and
         * viewability tracking until the container reports open. It also stretches the ad layout
         * to fill its parent with no margins. The header and footer are not added here; they come
         * from preload.
         */
        public void render(Context context) {
            this.context = new WeakReference<>(context);

            this.renderComponents(context);

            this.container.setOnOpenListener(new Container.OnOpenListener() {
                @Override
                public void onOpen() {
                    setOmAdSession(
                            OmController.getInstance().createHtmlAdSession(webView, null)
                    );

                    if (impressionListener != null) {
                        impressionListener.onView();
                    }

                    // Each reading goes to the ad content as events: first through
                    // collectAndTriggerEvent, then as a viewabilityPosition event carrying
                    // [percent, position]. A reading such as 75, being above 50, marks the
                    // impression once.
                    viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                        @Override
                        public void onViewabilityChange(int fullViewability, ViewabilityMeasurer.POSITION position) {
                            collectAndTriggerEvent(fullViewability);
                            triggerEvent("viewabilityPosition", new JSONArray().put(fullViewability).put(position));
                            if(fullViewability > 50 && !impressed) markImpressed();
                        }
                    });

                    viewabilityMeasurer.track(getView());
                }
            });

            this.webView.setBackgroundColor(Color.TRANSPARENT);

            // The cast requires adLayout to sit in a RelativeLayout.
            RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) this.adLayout.getLayoutParams();
            adLayoutParams.height = MATCH_PARENT;
            adLayoutParams.width = MATCH_PARENT;
            adLayoutParams.setMargins(0, 0, 0, 0);
        }

        public View getView() {
            return this.container.getLayout();
        }

        public Container getContainer() {
            return this.container;
        }

        public void setupContainerFeatures() {}

        /**
         * After the parent preload, stores this unit in the static field before building the
         * footer and header, then adds them over the ad layout's children. A non-sticky label is
         * GONE here, unlike the video unit, which sets its height to 0. A sticky label stays
         * INVISIBLE so it keeps its space.
         */
        public void preload() {
            super.preload();

            FeedInterstitial.adUnit = this;
            footerLayout = createFooter();

            adLayout.addView(footerLayout, adLayout.getChildCount());

            scrollToContinue = (TextView) footerLayout.getChildAt(0);
            if(!sticky) {
                scrollToContinue.setVisibility(View.GONE);
            }else {
                scrollToContinue.setVisibility(View.INVISIBLE);
            }

            headerLayout = createHeader();
            adLayout.addView(headerLayout, adLayout.getChildCount());

        }

        /**
         * Creates the bar once, adds it as the top child of the ad layout, and returns the same
         * bar on later calls.
         */
        public ProgressBar addProgressBar() {
            if(progressBar == null) {
                progressBar = createProgressBar();
                adLayout.addView(progressBar);
            }

            return progressBar;
        }

        public RelativeLayout getHeaderLayout(){
            return this.headerLayout;
        }
        public RelativeLayout getFooterLayout(){
            return this.footerLayout;
        }
        public TextView getScrollToContinue() {
            return  this.scrollToContinue;
        }

        /**
         * Opens the uri through the parent first, then notifies the click listener if one is set,
         * so each opened link is reported as a click.
         */
        public void openUri(Uri uri) {
            super.openUri(uri);
            if (clickListener != null) {
                clickListener.onClick();
            }
        }

        /**
         * Marks the fallback as triggered, sends the "fallback" tracking metric, and tells every
         * preload listener there is no fill.
         */
        public void fallback() {
            setFallbackTriggered(true);
            this.callMetricTracking("fallback");
            for (OnPreloadListener listener: preloadListeners) {
                listener.onNoFill();
            }
        }
        public void useCustomClose(boolean use) {}

        public String getPlacementType() {
            return placementType;
        }

        public boolean isReveal() {
            return reveal;
        }

        public boolean isSticky() {
            return sticky;
        }

        public int getHoldPeriod() {
            return holdPeriod;
        }

        public void setSticky(boolean sticky) {
            this.sticky = sticky;
        }
    }
}
