/*
 * Builds headline ad units that show either a VAST video or an HTML ad inside one shared cover
 * layout, which has an in-feed and a headline look with a title, an advertiser name,
 * call-to-action buttons and a swipe-off line. createUnit picks the unit class from the format id.
 * Each unit's render calls createCoverLayout, which styles that layout from the ad JSON and the
 * placement's colours, then puts the player view or web container into the layout's reserved area.
 * Both units track viewability to mark impressions, and the video unit also uses it to pause and
 * resume. getView works only after render, because it throws while the cover layout is missing or
 * collapsed.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.HeadlinePlacement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.VideoPlayer;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HeadLineAdInterface;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.containers.HeadlineCoverLayout;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Headline {
    /**
     * Keys read from the ad source JSON: the display mode and swipe-off flags default to true, and
     * the custom title defaults to SPONSORED.
     */
    public static final String HEADLINE_MODE = "headlineMode";
    public static final String ALLOW_SWIPE_OFF = "allowSwipeOff";
    public static final String CUSTOM_TITLE = "customTitle";

    public static final String BUTTON_CUSTOM_TEXT = "buttonCustomText";
    public static final String SHOW_ADVERTISER = "showAdvertiser";
    public static final String SPONSORED = "Sponsored";
    public static final String DEFAULT_BUTTON_TEXT = "Learn More";
    /**
     * Footer height in dp, converted with dpToPx and added below the video area when the video
     * cover's total height is computed.
     */
    public static int FOOTER_HEIGHT = 60;

    /**
     * "videoVast" gives a HeadlineVideo with format "video", and "jsTag", "html" or "mraidTag"
     * give a HeadlineHtml with format "html". Any other id returns null, so callers must check for
     * it. A null formatId throws NullPointerException, because Java's switch on a String
     * dereferences it.
     */
    static AdUnit createUnit(String formatId, String placementId, JSONObject source, JSONObject adParameters) throws DioSdkInternalException {
        AdUnit adUnit = null;
        switch(formatId) {
            case "videoVast":
                adUnit = new HeadlineVideo(placementId, source, adParameters);
                adUnit.setFormat("video");
                break;

            case "jsTag":
            case "html":
            case "mraidTag":
                adUnit = new HeadlineHtml(placementId, source, adParameters);
                adUnit.setFormat("html");
                break;
        }

        return adUnit;
    }

    /**
     * The layout is inflated with no parent, so it carries no layout params until they are set
     * explicitly below. initChildren runs right after inflation, before any of the setters.
     */
    private static HeadlineCoverLayout createCoverLayout(String headlineId, JSONObject source) {
        HeadlineCoverLayout coverLayout = (HeadlineCoverLayout)
                LayoutInflater
                        .from(Controller.getInstance().getContext())
                        .inflate(R.layout.headline_ad_layout, null);
        coverLayout.initChildren();

        // If a key is absent, the title falls back to "Sponsored" and the button text to "Learn
        // More".
        String customTitle = source.optString(CUSTOM_TITLE, SPONSORED);
        String buttonText = source.optString(BUTTON_CUSTOM_TEXT, DEFAULT_BUTTON_TEXT);

        String advertiser = source.optString("advertiserName", "");
        // The advertiser name is shown only when showAdvertiser is true and the name is non-empty.
        // Both checks happen at the if further down.
        boolean showAdvertiser = source.optBoolean(SHOW_ADVERTISER, true);

        coverLayout.setHeadlineMode(source.optBoolean(HEADLINE_MODE, true));
        coverLayout.setAllowSwipeOff(source.optBoolean(ALLOW_SWIPE_OFF, true));

        coverLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HeadlinePlacement placement;

        // If the placement lookup throws, the layout is returned with only the mode flags and
        // layout params applied. Titles, button texts and colours then stay as the layout resource
        // defines them.
        try {
            placement = (HeadlinePlacement) Controller.getInstance().getPlacement(headlineId);
        } catch (DioSdkException e) {
            e.printStackTrace();
            return coverLayout;
        }

        // Each placement colour getter returns an Integer, and null means the view keeps the
        // colour from the layout resource.
        if(placement.getTitleInfeedColor() != null) {
            ((TextView) coverLayout.findViewById(R.id.title_infeed_text)).setTextColor(placement.getTitleInfeedColor());
        }
        ((TextView) (coverLayout.findViewById(R.id.title_infeed_text))).setText(customTitle);

        if(placement.getTitleHeadlineColor() != null) {
            ((TextView) coverLayout.findViewById(R.id.title_headline_text)).setTextColor(placement.getTitleHeadlineColor());
        }
        ((TextView) (coverLayout.findViewById(R.id.title_headline_text))).setText(customTitle);

        // Only the in-feed advertiser view is switched to VISIBLE here. The headline advertiser
        // view gets its text but keeps the visibility the layout gives it.
        if(showAdvertiser && !advertiser.isEmpty())
        {
            TextView infeedAdvertiserTextView = (TextView) coverLayout.findViewById(R.id.advertiser_infeed_text);
            infeedAdvertiserTextView.setText(advertiser);
            infeedAdvertiserTextView.setVisibility(View.VISIBLE);
            if(placement.getAdvertiserNameInfeedColor() != null) {
                infeedAdvertiserTextView.setTextColor(placement.getAdvertiserNameInfeedColor());
            }

            TextView headlineAdvertiserTextView = (TextView) coverLayout.findViewById(R.id.advertiser_headline_text);
            headlineAdvertiserTextView.setText(advertiser);
            if(placement.getAdvertiserNameHeadlineColor() != null) {
                headlineAdvertiserTextView.setTextColor(placement.getAdvertiserNameHeadlineColor());
            }
        }

        TextView infeedButton = (TextView) coverLayout.findViewById(R.id.button_infeed_text);
        if(placement.getButtonTextInfeedColor() != null) {
            infeedButton.setTextColor(placement.getButtonTextInfeedColor());
        }
        // Button background has radius 3 and a stroke of 2, both passed through dpToPx. Fill
        // defaults to transparent and the outline to white.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(AdUnit.dpToPx(3));

        // The fill falls back to transparent and the 2 dp outline to white whenever the placement
        // gives no colour.
        if(placement.getButtonBackgroundInfeedColor() != null) {
            gd.setColor(placement.getButtonBackgroundInfeedColor());
        } else {
            gd.setColor(Color.TRANSPARENT);
        }
        if(placement.getButtonContourInfeedColor() != null) {
            gd.setStroke(AdUnit.dpToPx(2), placement.getButtonContourInfeedColor());
        } else {
            gd.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }
        infeedButton.setBackgroundDrawable(gd);
        infeedButton.setText(buttonText);

        TextView headlineButton = (TextView) coverLayout.findViewById(R.id.button_headline_text);
        if(placement.getButtonTextHeadlineColor() != null) {
            headlineButton.setTextColor(placement.getButtonTextHeadlineColor());
        }
        // A fresh drawable is built for the headline button so its colours can differ from the
        // in-feed button's. A GradientDrawable instance holds its own colour state, so sharing one
        // would give both buttons the same look.
        gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(AdUnit.dpToPx(3));

        if(placement.getButtonBackgroundHeadlineColor() != null) {
            gd.setColor(placement.getButtonBackgroundHeadlineColor());
        } else {
            gd.setColor(Color.TRANSPARENT);
        }
        if(placement.getButtonContourHeadlineColor() != null) {
            gd.setStroke(AdUnit.dpToPx(2), placement.getButtonContourHeadlineColor());
        } else {
            gd.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }
        headlineButton.setBackgroundDrawable(gd);
        headlineButton.setText(buttonText);

        if(placement.getSwipeOffLineColor() != null) {
            coverLayout.findViewById(R.id.swipe_off_line).setBackgroundColor(placement.getSwipeOffLineColor());
        }

        Integer infeedBackgroundColor = placement.getBackgroundInfeedColor();
        Integer headlineBackgroundColor = placement.getBackgroundHeadlineColor();

        // The transition drawable is installed only when at least one background colour is
        // configured, and any missing side uses its HeadlinePlacement default. Layer 0 (in-feed)
        // is shown first, and a transition fades to layer 1 (headline).
        if(infeedBackgroundColor != null || headlineBackgroundColor != null) {
            ColorDrawable inFeed = new ColorDrawable(infeedBackgroundColor != null ? infeedBackgroundColor : HeadlinePlacement.DEFAULT_INFEED_MODE_BACKGROUND_COLOR);
            ColorDrawable headline = new ColorDrawable(headlineBackgroundColor != null ? headlineBackgroundColor : HeadlinePlacement.DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR);

            Drawable[] drawables = {inFeed, headline};
            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);

            coverLayout.setBackgroundDrawable(transitionDrawable);
        }

        return coverLayout;
    }

    /**
     * Video unit that plays a VAST media file in the cover layout. preload prepares the player
     * and, for cached files, reads the real video size. render then sizes the cover from that
     * size, attaches the player and starts playback.
     */
    public static class HeadlineVideo extends VastAd implements InfeedAdInterface, HeadLineAdInterface {
        HeadlineCoverLayout coverLayout;
        /**
         * Created once per unit, so close() and getViewablityMeasurer always find it set.
         */
        private final ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(50L);
        /**
         * Filled only from the cached file's metadata in preload. They stay 0 when streaming or
         * when reading the metadata fails, and render then falls back to getWidth/getHeight.
         */
        private int videoWidth;
        private int videoHeight;

        public HeadlineVideo(String placementId, JSONObject source, JSONObject adParameters) throws DioSdkInternalException {
            super(placementId, source, adParameters);
        }

        /**
         * Needs render to have set up the player and the cover layout. One listener serves both
         * buttons: it redirects to clickUrl and signals a "click" event to the player. An empty
         * clickUrl hides the buttons instead.
         */
        @Override
        public View getView() throws AdViewException {
            if(player == null || coverLayout == null || coverLayout.isCollapsed()) {
                throw new AdViewException();
            }
            if(!clickUrl.isEmpty()) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirect(clickUrl);
                        player.signalEvent("click");
                    }
                };
                coverLayout.infeedButton.setOnClickListener(onClickListener);
                coverLayout.headlineButton.setOnClickListener(onClickListener);
            } else {
                coverLayout.setHideButton(true);
            }

            return coverLayout;
        }

        /**
         * Only a weak reference to the context is kept.
         */
        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);

            ConstraintLayout.LayoutParams reservedForAdLP;
            ConstraintLayout reservedForAd;
            coverLayout = createCoverLayout(placementId, data);

            reservedForAd = (ConstraintLayout) coverLayout.findViewById(R.id.reserved_for_ad);
            reservedForAdLP = (ConstraintLayout.LayoutParams) reservedForAd.getLayoutParams();

            int deviceHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
            int deviceWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
            int calculatedHeight;

            if(videoWidth != 0 && videoHeight != 0) {
                // Scales the video height to the full device width. For a 1280x720 video on a
                // 1080-wide screen this gives 720/1280*1080 = 607.
                calculatedHeight = (int) (videoHeight / (float) videoWidth * deviceWidth);
            } else {
                calculatedHeight = (int) (getHeight() / (float) getWidth() * deviceWidth);
            }

            RelativeLayout.LayoutParams coverLP;

            // The cover is capped only when the video is both taller than it is wide and taller
            // than a third of the screen. Example: a 720x1280 video on a 1080x2340 screen gives
            // 1920, which exceeds both 1080 and 780, so the ratio becomes "1080:780" and the cover
            // is 780 px plus the footer.
            if (calculatedHeight > deviceWidth && calculatedHeight > deviceHeight/3) {
                // tall video: limit the ad area to a third of the screen height
                reservedForAdLP.dimensionRatio = deviceWidth + ":" + deviceHeight / 3;
                coverLP = new RelativeLayout.LayoutParams(deviceWidth, deviceHeight / 3 + AdUnit.dpToPx(FOOTER_HEIGHT));

                ConstraintLayout.LayoutParams videoLP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                // In ConstraintLayout, 0 is the parent id, so constraining start and end to it
                // centres the wrap-content video horizontally.
                videoLP.endToEnd = 0;
                videoLP.startToStart =0;

                this.player.getView().setLayoutParams(videoLP);
            } else {
                // keep the video's own aspect ratio
                reservedForAdLP.dimensionRatio = deviceWidth + ":" + calculatedHeight;
                coverLP = new RelativeLayout.LayoutParams(deviceWidth, calculatedHeight + AdUnit.dpToPx(FOOTER_HEIGHT));
            }
            coverLayout.setLayoutParams(coverLP);

            // Index 0 puts the player beneath the reserved area's other children, so anything
            // added later draws over it.
            reservedForAd.addView(this.player.getView(), 0);

            player.addProgressBar(AdUnit.createProgressBar());
            player.setupLayoutForFrameless();

            ((SurfaceView)(this.player.getVideoView())).setZOrderMediaOverlay(data.optBoolean(HEADLINE_MODE, true));

            this.beenRendered = true;

            // Above 50 percent the player counts as visible and may resume, and at or below 50 it
            // pauses. An impression also needs the controller's tracking percent and is checked
            // only inside the visible branch. With a tracking percent of 50, a reading of 60 marks
            // it, while 40 only pauses the player.
            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
                    boolean isVisible = percentage > 50;
                    player.setVisible(isVisible);
                    if(isVisible) {
                        if(!impressed && percentage >= Controller.getInstance().getImpTrackingPercent()) {
                            markImpressed();
                            registerMRCImpression(viewabilityMeasurer, 2000);
                        }
                        if(!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
                            player.resume();
                        }
                    } else {
                        if(player.isPlaying()) {
                            player.pause();
                        }
                    }
                }
            });

            // Tracks the player view itself rather than the whole cover, so the footer does not
            // count toward visibility.
            viewabilityMeasurer.track(player.getView());

            // Must match preload's choice, since only the cached path gives the player a local
            // file.
            if (preloadAndCacheVideo) {
                playFromFile();
            } else {
                playFromWeb();
            }
        }

        /**
         * Stops with a preload error when no usable media file is parsed. The controller's context
         * is used because render's context is not yet known. renderAdComponents runs before any
         * player call below.
         */
        @Override
        public void preload() {
            if(!parseMediaFile()) {
                broadcastPreloadError();
                return;
            }
            this.context = new WeakReference<>(Controller.getInstance().getContext());
            renderAdComponents();
            if (preloadAndCacheVideo) {
                // In cached mode the player is prepared from the local URI only once the file has
                // loaded. The video size is read afterwards, so render must come later to use it.
                final FileLoader loader = new FileLoader(this.url);
                loader.setListener(new FileLoader.OnLoadedListener() {
                    @Override
                    public void onLoaded() {
                        loaded = true;
                        player.prepareVideo(loader.getUri(), onVideoPlayerPreparedListener);
                        Log.i("VastAd", "Media file loaded successfully");
                        Controller.getInstance().logMessage("Media file loaded successfully", 3, "VastAd");

                        MediaMetadataRetriever mediaMetadaRetriever = new MediaMetadataRetriever();
                        try {
                            mediaMetadaRetriever.setDataSource(loader.getUri().toString());
                            videoWidth = Integer.parseInt(mediaMetadaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            videoHeight = Integer.parseInt(mediaMetadaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                        } catch (Exception e) {
                            Log.i("VastAd", "Can't get metadata from video");
                            e.printStackTrace();
                        }
                        // Called after the try, so the retriever is released whether or not
                        // reading succeeded.
                        mediaMetadaRetriever.release();
                    }

                    @Override
                    public void onLoadError() {
                        broadcastPreloadError();
                    }
                });
                loader.exec();
            } else {
                this.player.prepareVideo(Uri.parse(this.url), this.onVideoPlayerPreparedListener);
            }
            // Runs as soon as loading starts on either path, without waiting for onLoaded.
            this.callMetricAdLoad();
        }

        /**
         * Only defaultMute comes from the ad data (default false); the other player features are
         * fixed.
         */
        @Override
        protected void setVideoFeatures() {
            player.setFeature("defaultMute", data.optBoolean("defaultMute", false));
            player.setFeature("soundControl", Boolean.TRUE);
            player.setFeature("showProgress", Boolean.TRUE);
            player.setFeature("showTimer", Boolean.FALSE);
            player.setFeature("continuous", Boolean.TRUE);
            player.setFeature("viewabilityChange", Boolean.TRUE);
            // On completion the listener is notified, then the cover slides up by its own height
            // over 500 ms and is removed from its parent. Before Jelly Bean it is removed at once.
            // close() runs right away and does not wait for the animation.
            player.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    if (eventListener != null) {
                        eventListener.onAdCompleted(HeadlineVideo.this);
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if(coverLayout.getParent() != null) {
                                ((ViewGroup)(coverLayout.getParent())).removeView(coverLayout);
                            }
                        }
                    };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        coverLayout.animate().withEndAction(runnable).y(coverLayout.getY() - coverLayout.getHeight()).setDuration(500L).start();
                    } else {
                        runnable.run();
                    }

                    close();
                }
            });
        }

        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        /**
         * Extends the base close by stopping viewability tracking and suspending the video view.
         */
        @Override
        public void close() {
            super.close();
            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
            player.getVideoView().suspend();
        }

        /**
         * Closes, then detaches the cover. The catch also covers a null parent or a cover that was
         * never built.
         */
        @Override
        public void finishHeadlineSession() {
            close();
            try {
                ((ViewGroup) (coverLayout.getParent())).removeView(coverLayout);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        /**
         * Does nothing before render. It pauses only while the cover is expanded.
         */
        @Override
        public void leave() {
            if(coverLayout == null) return;
            if( this.getPlayer() != null
                    && !coverLayout.isCollapsed()
            ) {
                this.getPlayer().pause();
            }
        }

        /**
         * Resumes whenever the player is in any state other than Playing, without checking
         * collapse or viewability.
         */
        @Override
        public void reenter() {
            if( this.getPlayer() != null
                    && this.getPlayer().playerState != VideoPlayer.PlayerState.Playing
            )  {
                this.getPlayer().resume();
            }
        }
    }

    /**
     * HTML ad unit whose web container is placed in the cover layout. An impression is counted
     * once the container opens and enough of it is visible.
     */
    public static class HeadlineHtml extends HtmlAd implements InfeedAdInterface, HeadLineAdInterface {
        /**
         * Read from "headlineModeDuration" with a default of 10. It is multiplied by 1000 to give
         * the progress bar's maximum, so 10 gives 10000.
         */
        private final int modeDuration;
        private HeadlineCoverLayout coverLayout;
        /**
         * Stays null until the container first opens, which is why close checks it.
         */
        ViewabilityMeasurer viewabilityMeasurer;

        public HeadlineHtml(String placementId, JSONObject source, JSONObject adParameters) {
            super(placementId, source, adParameters);
            modeDuration = source.optInt("headlineModeDuration", 10);
        }

        @Override
        public void finishHeadlineSession() {
            close();
            try {
                ((ViewGroup)(coverLayout.getParent())).removeView(coverLayout);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @Override
        public void close() {
            super.close();
            if(viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
        }

        /**
         * renderComponents must run first, since the container, webView and adLayout used below
         * come from it.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void render(Context context) {
            this.context = new WeakReference<>(context);
            this.renderComponents();

            coverLayout = createCoverLayout(placementId, data);
            ConstraintLayout reservedForAd = (ConstraintLayout) coverLayout.findViewById(R.id.reserved_for_ad);

            // A View that still has a parent cannot be added to another ViewGroup, so it is
            // detached first.
            if( this.container.getLayout().getParent() != null ) {
                ((ViewGroup)(this.container.getLayout().getParent())).removeView(this.container.getLayout());
            }

            reservedForAd.addView(this.container.getLayout(), 0);

            addProgressBar(AdUnit.createProgressBar());

            //log impression
            this.container.setOnOpenListener(new Container.OnOpenListener() {
                @Override
                public void onOpen() {
                    if(!impressed) {

                        setOmAdSession(OmController.getInstance().createHtmlAdSession(webView, null));

                        if(impressionListener != null) {
                            impressionListener.onView();
                        }

                        viewabilityMeasurer = new ViewabilityMeasurer(20L);
                        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener(){
                            @Override
                            public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
                                // Every viewability reading is passed on, and an impression is
                                // marked the first time the reading reaches the controller's
                                // tracking percent.
                                collectAndTriggerEvent(percentage);

                                if (percentage >= Controller.getInstance().getImpTrackingPercent()) {
                                    if (!impressed) {
                                        markImpressed();
                                        registerMRCImpression(viewabilityMeasurer, 1000);
                                    }
                                }
                            }
                        });
                        viewabilityMeasurer.track(container.getLayout());
                    }
                }
            });

            ((WebView) this.webView).setBackgroundColor(Color.TRANSPARENT);

            ((WebView) this.webView).setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            // Makes the ad layout fill the reserved area with no margins.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.adLayout.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.setMargins(0, 0, 0, 0);
        }

        /**
         * Same contract as the video unit's getView, except that a click fires the ad's click
         * tracking instead of a player event.
         */
        @Override
        public View getView() throws AdViewException {
            if(container.getLayout() == null || coverLayout == null || coverLayout.isCollapsed()) {
                throw new AdViewException();
            }
            if(!clickUrl.isEmpty()) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirect(clickUrl);
                        callClickTracking();
                    }
                };
                coverLayout.infeedButton.setOnClickListener(onClickListener);
                coverLayout.headlineButton.setOnClickListener(onClickListener);
            } else {
                coverLayout.setHideButton(true);
            }

            return coverLayout;
        }

        /**
         * No container features are set for this format.
         */
        @Override
        public void setupContainerFeatures() {

        }

        /**
         * The bar spans the bottom edge of the contained view and is 6 dp high. Its maximum is
         * modeDuration in thousandths, so a duration of 10 gives 10000.
         */
        public void addProgressBar(ProgressBar progressBarTimer) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            lp.addRule(RelativeLayout.ALIGN_BOTTOM, container.getContainedView().getId());
            lp.addRule(RelativeLayout.ALIGN_LEFT, container.getContainedView().getId());
            lp.addRule(RelativeLayout.ALIGN_RIGHT, container.getContainedView().getId());
            lp.height = AdUnit.dpToPx(6);
            progressBarTimer.setLayoutParams(lp);

            progressBarTimer.setMax(modeDuration*1000);
            this.container.getLayout().addView(progressBarTimer);
        }

        /**
         * The initial scale is the percentage of device height over ad height. For 2340 px and 250
         * it is round(9.36*100) = 936, and a negative result leaves the scale unset.
         */
        @Override
        protected void scaleWebivew() {
            int deviceHeight  = Controller.getInstance().deviceDescriptor.getPxHeight();
            int adHeight = (int) Math.round((new Double(deviceHeight).doubleValue() / new Double(this.getHeight()).doubleValue()) * 100);

            if(adHeight >= 0) {
                ((WebView) this.webView).setInitialScale(adHeight);
            }
        }

        /**
         * Marks the fallback, sends a "fallback" metric and reports no fill to every preload
         * listener.
         */
        @Override
        public void fallback() {
            setFallbackTriggered(true);
            callMetricTracking( "fallback");
            for(OnPreloadListener onPreloadListener: preloadListeners) {
                onPreloadListener.onNoFill();
            }
        }

        /**
         * Custom close requests are ignored for this format.
         */
        @Override
        public void useCustomClose(boolean val) {

        }
    }
}
