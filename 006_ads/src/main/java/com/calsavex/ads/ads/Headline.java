/*
 * Builds headline-format ads from a server type string, as either an HTML creative or a VAST video
 * creative, each wrapped in an inflated cover layout. The cover layout carries a title, advertiser
 * name, two call-to-action buttons and background colors taken from the placement configuration.
 * createAdUnit picks the subclass. render builds the cover layout through createCoverLayout, puts
 * the ad's own view into its reserved area, and starts viewability tracking that drives the
 * impression (and, for video, pause and resume). getView hands the cover layout to the host only
 * after render and while it is not collapsed. finishHeadlineSession closes the ad and detaches the
 * cover layout from its parent.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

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
     * Keys read from the ad's data JSON by render and createCoverLayout; each lookup supplies its
     * own default when the key is absent.
     */
    public static final String HEADLINE_MODE = "headlineMode";
    public static final String ALLOW_SWIPE_OFF = "allowSwipeOff";

    public static final String CUSTOM_TITLE = "customTitle";
    public static final String BUTTON_CUSTOM_TEXT = "buttonCustomText";

    public static final String SHOW_ADVERTISER = "showAdvertiser";

    public static final String SPONSORED = "Sponsored";
    public static final String DEFAULT_BUTTON_TEXT = "Learn More";

    /**
     * Footer height in dp, added below the player when the video cover layout is sized; it is a
     * mutable static, so a change affects every later render.
     */
    public static int FOOTER_HEIGHT = 60;

    /**
     * "html", "jsTag" and "mraidTag" all map to HeadlineHtml with format "html", and "videoVast"
     * maps to HeadlineVideo with format "video". Any other type returns null, so callers must
     * check the result. A null sType throws NullPointerException from the String switch, and a
     * failing HeadlineVideo constructor propagates DioSdkInternalException.
     */
    static AdUnit createAdUnit(String sType, String requestId, JSONObject data, JSONObject offering) throws DioSdkInternalException {
        AdUnit ad = null;
        switch (sType){
            case "html":
            case "jsTag":
            case "mraidTag":

                ad = new HeadlineHtml(requestId, data, offering);
                ad.setFormat("html");
                break;
            case "videoVast":

                ad = new HeadlineVideo(requestId, data, offering);
                ad.setFormat("video");
                break;
        }

        return ad;
    }

    public static class HeadlineHtml extends HtmlAd implements InfeedAdInterface, HeadLineAdInterface {
        /**
         * Display length in seconds, 10 when the data omits it; addProgressBar turns it into the
         * bar's maximum in milliseconds.
         */
        private final int headlineDuration;
        private HeadlineCoverLayout coverLayout;
        /**
         * Created only inside the first open callback, so it stays null until then; that is why
         * close checks it.
         */
        ViewabilityMeasurer viewabilityMeasurer;

        public HeadlineHtml(String id, JSONObject data, JSONObject offering) {
            super(id, data, offering);

            headlineDuration = data.optInt("headlineModeDuration", 10);
        }

        @Override
        public void finishHeadlineSession() {
            close();
            try {
                ((ViewGroup)coverLayout.getParent()).removeView(coverLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() {
            super.close();
            if (viewabilityMeasurer != null) viewabilityMeasurer.stopTracking();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void render(Context context) {
            this.context = new WeakReference<>(context);

            renderComponents();

            coverLayout = createCoverLayout(placementId, data);

            ConstraintLayout reserved = coverLayout.findViewById(R.id.reserved_for_ad);
            if (container.getLayout().getParent() != null) {
                ((ViewGroup)container.getLayout().getParent()).removeView(container.getLayout());
            }
            reserved.addView(container.getLayout(), 0);
            addProgressBar(AdUnit.createProgressBar());
            container.setOnOpenListener(new Container.OnOpenListener() {
                @Override
                public void onOpen() {
                    // The impressed flag keeps the OM session, the onView callback and the
                    // measurer from being set up again when the container opens after the
                    // impression has been counted.
                    if (!impressed) {
                        setOmAdSession(OmController.getInstance().createHtmlAdSession(webView, null));
                        if (impressionListener != null) {
                            impressionListener.onView();
                        }

                        viewabilityMeasurer = new ViewabilityMeasurer(20);
                        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                            @Override
                            public void onViewabilityChange(int percentOfViewability, ViewabilityMeasurer.POSITION scrollDirection) {
                                collectAndTriggerEvent(percentOfViewability);

                                // The impression is counted once the reported percentage reaches
                                // the controller's threshold. For example, with a threshold of 50,
                                // a report of 60 marks it and registers the MRC impression, and
                                // later reports skip this branch because impressed is already set.
                                if (percentOfViewability >= Controller.getInstance().getImpTrackingPercent() && !impressed) {
                                    markImpressed();
                                    registerMRCImpression(viewabilityMeasurer, 1000);
                                }
                            }
                        });
                        viewabilityMeasurer.track(container.getLayout());
                    }
                }
            });
            // A transparent WebView lets the cover layout's background show behind the creative.
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Consume move events so the ad content cannot be scrolled
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_MOVE is consumed. Down and up events return false, so taps still
                    // reach the WebView and links in the creative stay clickable.
                    if (event.getAction() == MotionEvent.ACTION_MOVE){
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // The cast assumes adLayout sits in a RelativeLayout. It is stretched to fill that
            // parent with no margins so the creative covers the reserved area.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
        }

        @Override
        public View getView() throws AdViewException{
            // render must have run, because otherwise coverLayout is null, and the layout must not
            // be collapsed; either failure throws AdViewException. Each call replaces the
            // listeners on both buttons. An empty clickUrl hides the buttons instead of wiring
            // them.
            if (container.getLayout() != null && coverLayout != null && !coverLayout.isCollapsed()) {

                if (!clickUrl.isEmpty()) {
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the click URL first, then reports the click.
                            redirect(clickUrl);
                            callClickTracking();
                        }
                    };
                    coverLayout.infeedButton.setOnClickListener(clickListener);
                    coverLayout.headlineButton.setOnClickListener(clickListener);
                } else coverLayout.setHideButton(true);

                return coverLayout;
            } else throw new AdViewException();
        }

        /**
         * Intentionally empty: the headline HTML ad adds no container features and ignores
         * custom-close requests.
         */
        @Override
        public void setupContainerFeatures() {
        }

        @Override
        public void useCustomClose(boolean useCustomCLose) {

        }

        /**
         * The bar is aligned to the bottom, left and right of the contained view, so it spans the
         * ad's width in a 6 dp strip. Its maximum is in milliseconds: the default 10 seconds gives
         * 10000.
         */
        public void addProgressBar(ProgressBar progressBarTimer){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, this.container.getContainedView().getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, this.container.getContainedView().getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, this.container.getContainedView().getId());
            params.height = AdUnit.dpToPx(6);

            progressBarTimer.setLayoutParams(params);
            progressBarTimer.setMax(headlineDuration * 1000);
            ((ViewGroup)this.container.getLayout()).addView(progressBarTimer);
        }

        @Override
        protected void scaleWebivew(){
            // The initial scale is the percentage that fits the ad's height to the screen. For a
            // 1920 px screen and a 960 px ad, 1920 / 960 * 100 = 200, so the page starts at 200%.
            // If getHeight is 0, the quotient is Infinity, Math.round returns Long.MAX_VALUE, its
            // int cast is -1, and the guard leaves the scale unset.
            int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();

            int scaleValue = (int) Math.round(((new Double(screenHeight)).doubleValue() / (new Double(getHeight())).doubleValue()) * 100);

            if (scaleValue >= 0) {
                webView.setInitialScale(scaleValue);
            }
        }

        @Override
        public void fallback() {
            this.setFallbackTriggered(true);
            callMetricTracking("fallback");
            for (OnPreloadListener preloadListener : preloadListeners){
                preloadListener.onNoFill();
            }
        }
    }

    public static class HeadlineVideo extends VastAd implements InfeedAdInterface, HeadLineAdInterface {

        /**
         * Filled from the cached file's metadata in preload; they stay 0 when the video is
         * streamed or the metadata can't be read, and render then falls back to getHeight and
         * getWidth.
         */
        private int videoWidth;
        private int videoHeight;
        HeadlineCoverLayout coverLayout;
        /**
         * Created with the object, unlike the HTML variant's measurer, so it exists before render
         * and can be returned by getViewablityMeasurer at any time.
         */
        private final ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(50);

        public HeadlineVideo(String requestId, JSONObject data, JSONObject offering) throws DioSdkInternalException {
            super(requestId, data, offering);

        }

        @Override
        public View getView() throws AdViewException {
            // Both player and coverLayout must exist, so this requires preload and render to have
            // run, and the layout must not be collapsed; otherwise AdViewException is thrown.
            if (player != null && coverLayout != null && !coverLayout.isCollapsed()) {
                if (!clickUrl.isEmpty()) {
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            redirect(clickUrl);
                            // The click is reported through the player's event signalling rather
                            // than callClickTracking.
                            player.signalEvent("click");
                        }
                    };
                    coverLayout.infeedButton.setOnClickListener(clickListener);
                    coverLayout.headlineButton.setOnClickListener(clickListener);
                } else coverLayout.setHideButton(true);

                return coverLayout;
            } else throw new AdViewException();
        }

        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);

            coverLayout = createCoverLayout(placementId, data);
            ConstraintLayout infeedContainer = coverLayout.findViewById(R.id.reserved_for_ad);
            ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) infeedContainer.getLayoutParams();
            int infeedHeight;

            int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
            int screenWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
            RelativeLayout.LayoutParams coverLayoutParams;

            // The in-feed height keeps the video's aspect ratio at full screen width. For a
            // 1920x1080 video on a 1080 px wide screen, 1080 / 1920 * 1080 = 607.5, truncated to
            // 607. Both dimensions must be non-zero; if only one parsed, the ad's declared size is
            // used instead.
            if (videoWidth != 0 && videoHeight != 0) {
                infeedHeight = (int) (((float) videoHeight / videoWidth) * screenWidth);
            } else {
                infeedHeight = (int) (((float) this.getHeight() / this.getWidth()) * screenWidth);
            }

            // Tall videos are limited to a third of the screen height
            if (infeedHeight > screenWidth && infeedHeight > (screenHeight / 3)){

                int playerHeight = screenHeight / 3;

                containerLayoutParams.dimensionRatio = screenWidth + ":" + playerHeight;
                coverLayoutParams = new RelativeLayout.LayoutParams(screenWidth, playerHeight + AdUnit.dpToPx(FOOTER_HEIGHT));

                // A wrap-content player pinned to both parent edges is centered horizontally
                // inside the capped area, which is wider than the scaled-down portrait video.
                ConstraintLayout.LayoutParams playerParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                playerParams.endToEnd = ConstraintSet.PARENT_ID;
                playerParams.startToStart = ConstraintSet.PARENT_ID;
                player.getView().setLayoutParams(playerParams);

            } else {
                // dimensionRatio takes the "W:H" string form. The cover layout is that height plus
                // the footer, converted from dp.
                containerLayoutParams.dimensionRatio = screenWidth + ":" + infeedHeight;
                coverLayoutParams = new RelativeLayout.LayoutParams(screenWidth, infeedHeight + AdUnit.dpToPx(FOOTER_HEIGHT));
            }

            coverLayout.setLayoutParams(coverLayoutParams);
            // Index 0 keeps the player beneath the container's other children.
            infeedContainer.addView(player.getView(), 0);
            player.addProgressBar(AdUnit.createProgressBar());
            player.setupLayoutForFrameless();
            // Headline mode, on by default, draws the video surface as a media overlay so it stays
            // above other surfaces.
            player.getVideoView().setZOrderMediaOverlay(data.optBoolean(HEADLINE_MODE, true));

            // Set once the layout is built, before tracking starts, so callbacks see a rendered
            // ad.
            beenRendered = true;

            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int percentOfViewability, ViewabilityMeasurer.POSITION scrollDirection) {
                    // Above half visible counts as visible. The player's visibility follows each
                    // report, and playback pauses or resumes with it.
                    boolean isVisible = percentOfViewability > 50;

                    player.setVisible(isVisible);

                    if (isVisible) {
                        if (!impressed && percentOfViewability >= Controller.getInstance().getImpTrackingPercent()) {
                            markImpressed();
                            // The !impressed check means only the first report at or over the
                            // threshold registers the impression.
                            registerMRCImpression(viewabilityMeasurer, 2000);
                        }

                        // Resumes only while paused, and only if the measurer's last stored
                        // reading is also above 50.
                        if (!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
                            player.resume();
                        }
                    }
                    else {
                        if (player.isPlaying()) {
                            player.pause();
                        }

                    }
                }
            });
            // Tracks the player view itself, not the whole cover layout with its footer.
            viewabilityMeasurer.track(player.getView());

            // Must match preload's choice: the cached file was prepared when caching is on,
            // otherwise the remote URL was.
            if (preloadAndCacheVideo){
                playFromFile();
            } else {
                playFromWeb();
            }

        }

        @Override
        public void preload() {
            if (parseMediaFile()) {
                this.context = new WeakReference<>(Controller.getInstance().getContext());
                renderAdComponents();

                if (preloadAndCacheVideo){
                    final FileLoader fileLoader = new FileLoader(this.url);
                    fileLoader.setListener(new FileLoader.OnLoadedListener() {
                        @Override
                        public void onLoaded() {
                            // Marks the file as loaded, prepares the player from the local copy,
                            // then reads the true video size for render.
                            loaded = true;
                            player.prepareVideo(fileLoader.getUri(), onVideoPlayerPreparedListener);
                            Log.i("VastAd", "Media file loaded successfully");
                            Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, "VastAd");
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            try {
                                // parseInt throws on missing metadata, and the catch keeps any
                                // value already parsed. If the width parses but the height fails,
                                // the width is set and the height stays 0, which render treats as
                                // unknown.
                                retriever.setDataSource(fileLoader.getUri().toString());
                                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            } catch (Exception e){
                                Log.i("VastAd", "Can't get metadata from video");
                                e.printStackTrace();
                            }

                            // Runs on both the success and failure paths, so the retriever is
                            // always released.
                            retriever.release();
                        }

                        @Override
                        public void onLoadError() {
                            // A failed download is reported like a failed media parse.
                            broadcastPreloadError();
                        }
                    });
                    fileLoader.exec();
                } else {
                    this.player.prepareVideo(Uri.parse(this.url), onVideoPlayerPreparedListener);
                }

                callMetricAdLoad();
            } else {
                broadcastPreloadError();
            }
        }

        @Override
        protected void setVideoFeatures() {
            // Sound starts unmuted unless the data sets defaultMute; the other features are fixed
            // for this format.
            this.player.setFeature("defaultMute", this.data.optBoolean("defaultMute", false));
            this.player.setFeature("soundControl", true);
            this.player.setFeature("showProgress", true);
            this.player.setFeature("showTimer", false);
            this.player.setFeature("continuous", true);
            this.player.setFeature("viewabilityChange", true);

            // On completion, listeners are told first. A collapsed layout slides up by its own
            // height over 500 ms, then leaves its parent and the ad closes. While the layout is
            // expanded, the progress bar is hidden and playback restarts.
            this.player.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                @SuppressLint("ResourceType")
                public void onComplete() {
                    if (eventListener != null) {
                        eventListener.onAdCompleted(HeadlineVideo.this);
                    }

                    Runnable removeAction = new Runnable() {
                        @Override
                        public void run() {
                            if (coverLayout.getParent() != null){
                                ((ViewGroup)coverLayout.getParent()).removeView(coverLayout);
                            }
                        }
                    };

                    if (coverLayout.isCollapsed()) {
                        // ViewPropertyAnimator.withEndAction needs API 16; older devices remove
                        // the layout at once without animating.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            coverLayout.animate()
                                    .withEndAction(removeAction)
                                    .y(coverLayout.getY() - coverLayout.getHeight())
                                    .setDuration(500)
                                    .start();
                        } else removeAction.run();

                        // Runs right away, not when the slide animation ends.
                        close();
                    } else {
                        coverLayout.findViewById(R.string.headlineProgressBar).setVisibility(View.GONE);
                        // Playback restarts directly on the MediaPlayer, so playerState is set by
                        // hand to keep the wrapper's state in step.
                        player.getMediaPlayer().start();
                        player.playerState = VideoPlayer.PlayerState.Playing;
                    }
                }
            });
        }

        public ViewabilityMeasurer getViewablityMeasurer(){
            return viewabilityMeasurer;
        }

        @Override
        public void close() {
            super.close();
            if (viewabilityMeasurer != null) viewabilityMeasurer.stopTracking();
            player.getVideoView().suspend();
        }

        @Override
        public void finishHeadlineSession() {
            close();
            try {
                ((ViewGroup)coverLayout.getParent()).removeView(coverLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void leave() {
            if (coverLayout == null) return;

            if (getPlayer() != null && !coverLayout.isCollapsed()){
                getPlayer().pause();
            }
        }

        @Override
        public void reenter() {
            if (getPlayer() != null && getPlayer().playerState != VideoPlayer.PlayerState.Playing) {
                getPlayer().resume();
            }
        }
    }

    /**
     * The layout is inflated with no parent, so its layout params are set here. The mode flags are
     * applied before the placement lookup, so they hold even when that lookup throws
     * DioSdkException and the layout is returned without titles, colors or button styling. The
     * placement is assumed to be a HeadlinePlacement; any other type throws ClassCastException.
     */
    private static HeadlineCoverLayout createCoverLayout(String placementId, JSONObject data) {
        HeadlineCoverLayout coverLayout = (HeadlineCoverLayout) LayoutInflater.from(Controller.getInstance().getContext()).inflate(R.layout.headline_ad_layout, null);

        coverLayout.initChildren();

        String customTitle = data.optString(CUSTOM_TITLE, SPONSORED);
        String buttonCustomText = data.optString(BUTTON_CUSTOM_TEXT, DEFAULT_BUTTON_TEXT);
        String adverisersName = data.optString("advertiserName", "");
        boolean showAdvertiser = data.optBoolean(SHOW_ADVERTISER, true);
        coverLayout.setHeadlineMode(data.optBoolean(HEADLINE_MODE, true));
        coverLayout.setAllowSwipeOff(data.optBoolean(ALLOW_SWIPE_OFF, true));
        coverLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HeadlinePlacement placement;
        try {
            placement = (HeadlinePlacement) Controller.getInstance().getPlacement(placementId);
        } catch (DioSdkException e) {
            e.printStackTrace();
            return coverLayout;
        }

        // Each placement color is optional; a null leaves the color from the inflated layout.
        if (placement.getTitleInfeedColor() != null){
            ((TextView)coverLayout.findViewById(R.id.title_infeed_text)).setTextColor(placement.getTitleInfeedColor());
        }
        ((TextView)coverLayout.findViewById(R.id.title_infeed_text)).setText(customTitle);

        if (placement.getTitleHeadlineColor() != null){
            ((TextView)coverLayout.findViewById(R.id.title_headline_text)).setTextColor(placement.getTitleHeadlineColor());
        }
        ((TextView)coverLayout.findViewById(R.id.title_headline_text)).setText(customTitle);

        // The name appears only when showAdvertiser is true and the name is non-empty. Only the
        // in-feed text is made visible here; the headline text just receives the name and colors.
        if (showAdvertiser && !adverisersName.isEmpty()) {
            TextView infeedAdvertiser =  coverLayout.findViewById(R.id.advertiser_infeed_text);
            infeedAdvertiser.setText(adverisersName);
            infeedAdvertiser.setVisibility(View.VISIBLE);
            if (placement.getAdvertiserNameInfeedColor() != null){
                infeedAdvertiser.setTextColor(placement.getAdvertiserNameInfeedColor());
            }
            TextView headlineAdvertiser = coverLayout.findViewById(R.id.advertiser_headline_text);
            headlineAdvertiser.setText(adverisersName);
            if (placement.getAdvertiserNameHeadlineColor() != null){
                headlineAdvertiser.setTextColor(placement.getAdvertiserNameHeadlineColor());
            }
        }

        TextView infeedButton = coverLayout.findViewById(R.id.button_infeed_text);
        if (placement.getButtonTextInfeedColor() != null){
            infeedButton.setTextColor(placement.getButtonTextInfeedColor());
        }

        // Button background: a rectangle with 3 dp corners and a 2 dp stroke, with a transparent
        // fill and white stroke when the placement sets none.
        GradientDrawable infeedBtnDrawable = new GradientDrawable();
        infeedBtnDrawable.setShape(GradientDrawable.RECTANGLE);
        infeedBtnDrawable.setCornerRadius(AdUnit.dpToPx(3));
        if (placement.getButtonBackgroundInfeedColor() != null){
            infeedBtnDrawable.setColor(placement.getButtonBackgroundInfeedColor());
        } else {
            infeedBtnDrawable.setColor(Color.TRANSPARENT);
        }

        if (placement.getButtonContourInfeedColor() != null){
            infeedBtnDrawable.setStroke(AdUnit.dpToPx(2), placement.getButtonContourInfeedColor());
        } else {
            infeedBtnDrawable.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }
        infeedButton.setBackgroundDrawable(infeedBtnDrawable);
        infeedButton.setText(buttonCustomText);


        TextView headlineButton = coverLayout.findViewById(R.id.button_headline_text);
        if (placement.getButtonTextHeadlineColor() != null){
            headlineButton.setTextColor(placement.getButtonTextHeadlineColor());
        }

        GradientDrawable headlineBtnDrawable = new GradientDrawable();
        headlineBtnDrawable.setShape(GradientDrawable.RECTANGLE);
        headlineBtnDrawable.setCornerRadius(AdUnit.dpToPx(3));
        if (placement.getButtonBackgroundHeadlineColor() != null){
            headlineBtnDrawable.setColor(placement.getButtonBackgroundHeadlineColor());
        } else {
            headlineBtnDrawable.setColor(Color.TRANSPARENT);
        }
        if (placement.getButtonContourHeadlineColor() != null){
            headlineBtnDrawable.setStroke(AdUnit.dpToPx(2), placement.getButtonContourHeadlineColor());
        } else {
            headlineBtnDrawable.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }

        headlineButton.setBackgroundDrawable(headlineBtnDrawable);
        headlineButton.setText(buttonCustomText);

        if (placement.getSwipeOffLineColor() != null){
            coverLayout.findViewById(R.id.swipe_off_line).setBackgroundColor(placement.getSwipeOffLineColor());
        }

        // The background is replaced only if at least one color is set, and the missing side takes
        // the placement default. Layer 0 is in-feed and layer 1 is headline, so a forward
        // transition fades from the in-feed color to the headline color.
        Integer backgroundInfeedColor = placement.getBackgroundInfeedColor();
        Integer backgroundHeadlineColor = placement.getBackgroundHeadlineColor();

        // Background fades between the infeed and headline colors
        if (backgroundInfeedColor != null || backgroundHeadlineColor != null ){

            ColorDrawable infeedDrawable = new ColorDrawable(backgroundInfeedColor != null ? backgroundInfeedColor : HeadlinePlacement.DEFAULT_INFEED_MODE_BACKGROUND_COLOR);
            ColorDrawable headlineDrawable = new ColorDrawable(backgroundHeadlineColor != null ? backgroundHeadlineColor : HeadlinePlacement.DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR);
            Drawable[] drawables = {infeedDrawable, headlineDrawable};

            coverLayout.setBackgroundDrawable(new TransitionDrawable(drawables));
        }

        return coverLayout;
    }
}
