/*
 * Builds headline ad units from a format string and lays each one out inside an inflated cover
 * layout that is styled from its placement's settings. createUnit maps "html", "jsTag" and
 * "mraidTag" to the HTML variant and "videoVast" to the video variant. Both variants call
 * createCoverLayout during render and attach their content to its reserved_for_ad child. getView
 * returns that cover only after render and while it is not collapsed. A ViewabilityMeasurer on
 * each variant drives impression marking, and for video it also drives pause and resume; close
 * stops it, and finishHeadlineSession closes the unit and then detaches the cover from its parent.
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
import android.util.Log;
import android.view.LayoutInflater;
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
     * Public and not final, so it can be changed at runtime. The video render passes it through
     * AdUnit.dpToPx and adds the result below the video area to size the outer cover.
     */
    public static int FOOTER_HEIGHT = 60;

    /**
     * Three HTML-like formats collapse to the "html" format and "videoVast" becomes "video". Any
     * other string falls through the switch and returns null, so callers must check for null. A
     * null adFormat throws NullPointerException, because a switch on a String dereferences it.
     */
    static AdUnit createUnit(String adFormat, String adsUuid, JSONObject adMarkup, JSONObject adProperties) throws DioSdkInternalException {
        AdUnit au = null;
        switch (adFormat) {
            case "html":
            case "jsTag":
            case "mraidTag":
                au = new HeadlineHtml(adsUuid, adMarkup, adProperties);
                au.setFormat("html");
                break;
            case "videoVast":
                au = new HeadlineVideo(adsUuid, adMarkup, adProperties);
                au.setFormat("video");
                break;
        }

        return au;
    }

    /**
     * Video variant whose cover exists only after render. The measurer is created once with 50L
     * and is shared by the render listener, close and getViewablityMeasurer. videoWidth and
     * videoHeight stay at 0 unless preload's cached-file path reads them from the media metadata;
     * render then falls back to getWidth and getHeight.
     */
    public static class HeadlineVideo extends VastAd implements InfeedAdInterface, HeadLineAdInterface {
        HeadlineCoverLayout coverLayout;
        private final ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(50L);
        private int videoWidth;
        private int videoHeight;

        public HeadlineVideo(String uuid, JSONObject adMarkup, JSONObject adProperties) throws DioSdkInternalException {
            super(uuid, adMarkup, adProperties);
        }

        @Override
        public View getView() throws AdViewException {
            // Needs render to have run, so that coverLayout is set, and needs a player. A missing
            // piece or a collapsed cover throws AdViewException. Each call sets a new listener on
            // both buttons, replacing the previous one, so repeated calls do not stack handlers.
            if (player != null && coverLayout != null && !coverLayout.isCollapsed()) {
                if (!this.clickUrl.isEmpty()) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The redirect happens first and the player then reports the "click"
                            // event.
                            redirect(clickUrl);
                            player.signalEvent("click");
                        }
                    };

                    coverLayout.infeedButton.setOnClickListener(listener);
                    coverLayout.headlineButton.setOnClickListener(listener);

                } else {
                    // With an empty click URL, nothing is wired and the cover hides its button
                    // instead.
                    coverLayout.setHideButton(true);
                }
                return coverLayout;
            }

            throw new AdViewException();
        }

        @Override
        public void render(Context context) throws DioSdkInternalException {
            // The context is held weakly so the unit does not keep it alive.
            this.context = new WeakReference<Context>(context);

            // coverLayout is assigned here, which is what later lets getView return it.
            this.coverLayout = Headline.createCoverLayout(placementId, data);
            ConstraintLayout adLayout = coverLayout.findViewById(R.id.reserved_for_ad);
            ConstraintLayout.LayoutParams innerLayoutParams = (ConstraintLayout.LayoutParams) adLayout.getLayoutParams();

            int deviceHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
            int deviceWidth = Controller.getInstance().deviceDescriptor.getPxWidth();
            int coverHeight;
            // Example: a 1280x720 video on a 1080 px wide device gives ratio 0.5625 and
            // coverHeight (int)(1080*0.5625) = 607. Without metadata, the unit's own getHeight and
            // getWidth give the ratio.
            if (this.videoWidth != 0 && this.videoHeight != 0) {
                float ratio = (float) this.videoHeight / this.videoWidth;
                coverHeight = (int) (deviceWidth * ratio);
            } else {
                float ratio = (float) this.getHeight() / this.getWidth();
                coverHeight = (int) (deviceWidth * ratio);
            }
            RelativeLayout.LayoutParams lp;

            int maximumCoverHeightRatio = 3; // the cover is at most a third of the device height
            // Clamping needs coverHeight to exceed both the device width and a third of the device
            // height. Example: on a 1080x2340 device, a 720x1280 video gives 1920, which is over
            // 1080 and over 780 (integer division), so it is clamped to 780.
            if (coverHeight > deviceWidth && coverHeight > deviceHeight / maximumCoverHeightRatio) {
                coverHeight = deviceHeight / maximumCoverHeightRatio;

                // The inner area gets ratio "1080:780" in that example. In this branch the player
                // view gets wrap-content params pinned to both horizontal edges of its parent, so
                // it is centred inside the clamped area.
                innerLayoutParams.dimensionRatio = deviceWidth + ":" + coverHeight;
                // Outer height is the video area plus the footer, with FOOTER_HEIGHT passed
                // through AdUnit.dpToPx first.
                lp = new RelativeLayout.LayoutParams(deviceWidth, coverHeight + AdUnit.dpToPx(FOOTER_HEIGHT));

                ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                this.player.getView().setLayoutParams(clp);

            } else {
                // The ratio and outer size are set as above, but the player view keeps its
                // existing layout params.
                innerLayoutParams.dimensionRatio = deviceWidth + ":" + coverHeight;
                lp = new RelativeLayout.LayoutParams(deviceWidth, coverHeight + AdUnit.dpToPx(FOOTER_HEIGHT));
            }

            coverLayout.setLayoutParams(lp);

            // Index 0 puts the player beneath any other children already in the reserved area.
            adLayout.addView(this.player.getView(), 0);
            this.player.addProgressBar(createProgressBar());
            this.player.setupLayoutForFrameless();
            // The video surface's media-overlay z-order follows the cover's headline mode.
            this.player.getVideoView().setZOrderMediaOverlay(coverLayout.isHeadlineMode());

            // The flag is set before viewability tracking starts, so listener callbacks see the
            // unit as rendered.
            beenRendered = true;

            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViabilityChange(int viewability, ViewabilityMeasurer.POSITION position) {
                    // Visibility is strictly above 50, so exactly 50 pauses playback. The
                    // impression check sits inside the visible branch, so with a tracking percent
                    // of 50 a reading of 50 still gives no impression; 51 does.
                    boolean isVisible = viewability > 50;
                    player.setVisible(isVisible);
                    if (isVisible) {
                        if (!impressed && viewability >= Controller.getInstance().getImpTrackingPercent()) {
                            markImpressed();
                            // The video MRC registration uses 2000, while the HTML variant uses
                            // 1000.
                            registerMRCImpression(viewabilityMeasurer, 2000);
                        }

                        // Resume also re-checks the measurer's last reading, not only the value
                        // passed to this callback.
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

            // Tracking watches the player view rather than the whole cover.
            viewabilityMeasurer.track(player.getView());

            // This choice must match how preload prepared the player: a cached file or a direct
            // URL.
            if (preloadAndCacheVideo) {
                playFromFile();
            } else {
                playFromWeb();
            }
        }

        @Override
        public void preload() {
            // If parsing the media file fails, an error is broadcast and nothing is prepared. The
            // context here comes from the Controller, and render later replaces it with the one it
            // is given.
            if (!parseMediaFile()) {
                broadcastPreloadError();
                return;
            }
            this.context = new WeakReference<Context>(Controller.getInstance().getContext());
            renderAdComponents();
            if (preloadAndCacheVideo) {
                // On the cached path, the loaded flag, the OM loaded event and prepareVideo all
                // wait for the download. callMetricAdLoad below runs right after exec, so it can
                // fire before the file finishes loading.
                FileLoader loader = new FileLoader(this.url);
                loader.setListener(new FileLoader.OnLoadedListener() {
                    @Override
                    public void onLoaded() {
                        loaded = true;
                        triggerOmLoadedEvent();
                        player.prepareVideo(loader.getUri(), onVideoPlayerPreparedListener);
                        Log.i("VastAd", "Media file loaded successfully");
                        Controller.getInstance().logMessage("Media file loaded successfully", 3, "VastAd");
                        // Metadata is read after prepareVideo is requested. A missing key makes
                        // parseInt throw, and the exception is caught, leaving the sizes at 0.
                        // release has its own try, so a failure there cannot escape the listener.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(loader.getUri().toString());
                            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } catch (Exception e) {
                            Log.i("VastAd", "Can't get metadata from video");
                            e.printStackTrace();
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onLoadError() {
                        // A download failure reports the same preload error as a bad media file.
                        broadcastPreloadError();
                    }
                });
                loader.exec();
            } else {
                // The streaming path prepares straight from the URL and never sets the video size,
                // so render uses getWidth and getHeight.
                player.prepareVideo(Uri.parse(this.url), onVideoPlayerPreparedListener);
            }

            callMetricAdLoad();
        }

        @Override
        protected void setVideoFeatures() {
            // The sound control stays on when the placement lookup throws DioSdkException. The
            // other four features are fixed values for this variant.
            boolean showSound = true;
            try {
                showSound = Controller.getInstance().getPlacement(this.getPlacementId()).isShowSoundControl();
            } catch (DioSdkException e) {
                e.printStackTrace();
            }
            this.player.setFeature("soundControl", showSound);
            this.player.setFeature("showProgress", true);
            this.player.setFeature("showTimer", false);
            this.player.setFeature("continuous", true);
            this.player.setFeature("viewabilityChange", true);
            // On completion, the event listener is told first. A collapsed cover slides up by its
            // own height over 500 ms and suspends the video when the animation ends, but close
            // runs at once rather than after the animation. An expanded cover restarts playback
            // instead.
            this.player.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onComplete() {
                    if (eventListener != null) {
                        eventListener.onAdCompleted(HeadlineVideo.this);
                    }
                    Runnable despawn = new Runnable() {
                        @Override
                        public void run() {
                            HeadlineVideo.this.player.getVideoView().suspend();
                        }
                    };
                    if (coverLayout.isCollapsed()) {
                        coverLayout.animate()
                                .withEndAction(despawn)
                                .y(coverLayout.getY() - coverLayout.getHeight())
                                .setDuration(500)
                                .start();
                        close();

                    } else {
                        ((ConstraintLayout) coverLayout).findViewById(R.string.headlineProgressBar).setVisibility(View.GONE);
                        HeadlineVideo.this.player.getMediaPlayer().start();
                        // playerState is set by hand because the media player is started directly
                        // rather than through the player's resume, which keeps reenter from
                        // resuming it again.
                        HeadlineVideo.this.player.playerState = VideoPlayer.PlayerState.Playing;
                    }
                }
            });
        }

        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        @Override
        public void close() {
            // The superclass close runs first, then tracking stops and the video surface is
            // suspended.
            super.close();
            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
            this.player.getVideoView().suspend();
        }

        @Override
        public void finishHeadlineSession() {
            // If the cover has no parent, getParent returns null and the resulting exception is
            // caught, so the session still ends closed.
            close();
            try {
                ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void leave() {
            // Before render there is no cover and this does nothing. A collapsed cover is not
            // paused when leaving.
            if (coverLayout == null) {
                return;
            }

            if (this.getPlayer() != null) {
                if (!coverLayout.isCollapsed()) {
                    this.getPlayer().pause();
                }
            }
        }

        @Override
        public void reenter() {
            if (this.getPlayer() != null) {
                // Unlike leave, this resumes whenever the player is not Playing, whether or not
                // the cover is collapsed.
                if (this.getPlayer().playerState != VideoPlayer.PlayerState.Playing) {
                    this.getPlayer().resume();
                }
            }
        }
    }

    /**
     * HTML variant. Its measurer is null until the container first opens, which is why close
     * checks it for null.
     */
    public static class HeadlineHtml extends HtmlAd implements InfeedAdInterface, HeadLineAdInterface {
        ViewabilityMeasurer viewabilityMeasurer;
        private HeadlineCoverLayout coverLayout;

        public HeadlineHtml(String uuid, JSONObject adMarkup, JSONObject adProperties) {
            super(uuid, adMarkup, adProperties);
        }

        @Override
        public void finishHeadlineSession() {
            close();
            try {
                ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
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
            this.context = new WeakReference<Context>(context);
            // renderComponents must run before the container and webView are used below.
            renderComponents();
            this.coverLayout = Headline.createCoverLayout(this.placementId, this.data);
            ConstraintLayout reservedLayout = coverLayout.findViewById(R.id.reserved_for_ad);

            // A View can have only one parent, and adding it while it is still attached elsewhere
            // throws IllegalStateException, so it is detached first.
            if (container.getLayout().getParent() != null) {
                ((ViewGroup) container.getLayout().getParent()).removeView(container.getLayout());
            }
            reservedLayout.addView(container.getLayout(), 0);

            // The timer bar goes into the container's own layout, aligned to the contained view.
            this.addProgressBar(createProgressBar());

            // Impression setup happens on open rather than in render. It runs only while no
            // impression has been recorded, and it creates a measurer with 20L, where the video
            // variant uses 50L.
            container.setOnOpenListener(new Container.OnOpenListener() {
                @Override
                public void onOpen() {
                    if (!impressed) {
                        setOmAdSession(webView, null);
                        if (impressionListener != null) {
                            impressionListener.onView();
                        }

                        viewabilityMeasurer = new ViewabilityMeasurer(20L);
                        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                            @Override
                            public void onViabilityChange(int viewability, ViewabilityMeasurer.POSITION position) {
                                // Each reading is forwarded to collectAndTriggerEvent. The
                                // impression needs only the configured tracking percent, with no
                                // separate 50 threshold as in the video variant.
                                collectAndTriggerEvent(viewability);

                                if (viewability >= Controller.getInstance().getImpTrackingPercent() && !impressed) {
                                    markImpressed();
                                    registerMRCImpression(viewabilityMeasurer, 1000);
                                }
                            }
                        });

                        viewabilityMeasurer.track(container.getLayout());
                    }
                }
            });

            // A fully transparent background lets the cover's own background show through the web
            // content.
            webView.setBackgroundColor(0x00000000);
            // adLayout's params are cast to RelativeLayout params and made to fill the parent with
            // no margins.
            RelativeLayout.LayoutParams innerLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            innerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            innerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            innerLayoutParams.setMargins(0, 0, 0, 0);

        }

        @Override
        public View getView() throws AdViewException {
            if (container.getLayout() != null && coverLayout != null && !coverLayout.isCollapsed()) {
                // Same rules as the video getView, except that a click calls callClickTracking
                // instead of signalling a player.
                if (!this.clickUrl.isEmpty()) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View e) {
                            redirect(clickUrl);
                            callClickTracking();
                        }
                    };

                    coverLayout.infeedButton.setOnClickListener(listener);
                    coverLayout.headlineButton.setOnClickListener(listener);
                } else {
                    coverLayout.setHideButton(true);
                }

                return coverLayout;
            }

            throw new AdViewException();
        }

        /**
         * Empty body: this unit configures no container features here.
         */
        @Override
        public void setupContainerFeatures() {

        }

        /**
         * Empty body: the custom-close flag is ignored by this unit.
         */
        @Override
        public void useCustomClose(boolean useCustomCLose) {

        }

        /**
         * The duration defaults to 10 when the placement lookup throws DioSdkException. The bar's
         * max is in milliseconds, so 10 gives 10000. Its height is 6 passed through AdUnit.dpToPx,
         * and it spans the bottom edge of the contained view.
         */
        public void addProgressBar(ProgressBar progressBarTimer) {
            int duration = 10;
            try {
                duration = ((HeadlinePlacement) Controller.getInstance().getPlacement(placementId)).getHeadlineModeDuration();
            } catch (DioSdkException e) {
                e.printStackTrace();
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, container.getContainedView().getId());
            lp.addRule(RelativeLayout.ALIGN_LEFT, container.getContainedView().getId());
            lp.addRule(RelativeLayout.ALIGN_RIGHT, container.getContainedView().getId());
            lp.height = AdUnit.dpToPx(6);
            progressBarTimer.setLayoutParams(lp);
            progressBarTimer.setMax(duration * 1000);
            ((ViewGroup) container.getLayout()).addView(progressBarTimer);
        }

        @Override
        protected void scaleWebView() {
            int deviceHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
            // Example: a device height of 2340 and an ad height of 250 give round(9.36*100) = 936.
            // A zero ad height gives Infinity, which rounds to Long.MAX_VALUE; the int cast turns
            // that into -1, so the check below skips setting the scale.
            int scale = (int) Math.round((new Double(deviceHeight)) / (new Double(this.getHeight())) * 100);

            if (scale >= 0) {
                ((WebView) this.webView).setInitialScale(scale);
            }
        }

        @Override
        public void fallback() {
            setFallbackTriggered(true);
            callMetricTracking("fallback");
            for (AdUnit.OnPreloadListener listener : preloadListeners) {
                listener.onNoFill();
            }
        }
    }


    /**
     * Inflates with a null root, so the layout starts without parent params; the default set here
     * is match-parent width and wrap-content height, and the video render replaces it. If the
     * placement lookup, the cast or reading data throws, the layout is returned with none of the
     * styling below.
     */
    private static HeadlineCoverLayout createCoverLayout(String placementId, JSONObject data) {
        HeadlineCoverLayout layout = (HeadlineCoverLayout) LayoutInflater.from(Controller.getInstance().getContext())
                .inflate(R.layout.headline_ad_layout, null);

        layout.initChildren();

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HeadlinePlacement placement;
        String titleText;
        String buttonText;
        String advertiserName;
        boolean showAdvertiserText;
        try {
            placement = (HeadlinePlacement) Controller.getInstance().getPlacement(placementId);

            titleText = placement.getTitleText();
            buttonText = placement.getButtonText();
            // A missing advertiser name becomes an empty string, which the advertiser block below
            // treats as nothing to show.
            advertiserName = data.optString("advertiserName", "");
            showAdvertiserText = placement.isShowAdvertiser();
            layout.setHeadlineMode(placement.isHeadlineMode());
            layout.setAllowSwipeOff(placement.isAllowSwipeOff());
        } catch (Exception e) {
            e.printStackTrace();
            return layout;
        }

        //Set infeed textfield value
        if (placement.getTitleInfeedColor() != null) {
            // Title colours are optional, but both title texts are set in every case that gets
            // past the try.
            TextView infeedTitle = layout.findViewById(R.id.title_infeed_text);
            infeedTitle.setTextColor(placement.getTitleInfeedColor());
        }
        TextView infeedTitle = layout.findViewById(R.id.title_infeed_text);
        infeedTitle.setText(titleText);

        //Set headline textfield value
        if (placement.getTitleHeadlineColor() != null) {
            TextView headlineTitle = layout.findViewById(R.id.title_headline_text);
            headlineTitle.setTextColor(placement.getTitleHeadlineColor());
        }
        TextView headlineTitle = layout.findViewById(R.id.title_headline_text);
        headlineTitle.setText(titleText);

        //Set advertiser text value
        if (showAdvertiserText) {
            // Advertiser text needs both the placement flag and a non-empty name. Only the infeed
            // label is made visible here; the headline label gets its text and colour but its
            // visibility is left as inflated.
            if (!advertiserName.isEmpty()) {
                TextView adInfeedText = layout.findViewById(R.id.advertiser_infeed_text);
                adInfeedText.setText(advertiserName);
                adInfeedText.setVisibility(View.VISIBLE);
                if (placement.getAdvertiserNameInfeedColor() != null) {
                    adInfeedText.setTextColor(placement.getAdvertiserNameInfeedColor());
                }

                TextView adHeadlineText = layout.findViewById(R.id.advertiser_headline_text);
                adHeadlineText.setText(advertiserName);
                if (placement.getAdvertiserNameHeadlineColor() != null) {
                    adHeadlineText.setTextColor(placement.getAdvertiserNameHeadlineColor());
                }
            }
        }

        //Setup infeed button
        TextView infeedButtonText = layout.findViewById(R.id.button_infeed_text);
        if (placement.getButtonTextInfeedColor() != null) {
            infeedButtonText.setTextColor(placement.getButtonTextInfeedColor());
        }

        // Each button gets a rectangle with a corner radius of 3 and a stroke width of 2, both
        // passed through dpToPx. The fill defaults to transparent and the stroke to white when the
        // placement has no colour.
        GradientDrawable infeedButtonDrawable = new GradientDrawable();
        infeedButtonDrawable.setShape(GradientDrawable.RECTANGLE);
        infeedButtonDrawable.setCornerRadius(AdUnit.dpToPx(3));
        if (placement.getButtonBackgroundInfeedColor() != null) {
            infeedButtonDrawable.setColor(placement.getButtonBackgroundInfeedColor());
        } else {
            infeedButtonDrawable.setColor(Color.TRANSPARENT);
        }

        if (placement.getButtonContourInfeedColor() != null) {
            infeedButtonDrawable.setStroke(AdUnit.dpToPx(2), placement.getButtonContourInfeedColor());
        } else {
            infeedButtonDrawable.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }

        infeedButtonText.setBackgroundDrawable(infeedButtonDrawable);

        infeedButtonText.setText(buttonText);

        //Setup headline button
        TextView headlineButtonText = layout.findViewById(R.id.button_headline_text);
        if (placement.getButtonTextHeadlineColor() != null) {
            headlineButtonText.setTextColor(placement.getButtonTextHeadlineColor());
        }
        // The headline button follows the same rules as the infeed button, using the headline
        // colours.
        GradientDrawable headlineButtonDrawable = new GradientDrawable();
        headlineButtonDrawable.setShape(GradientDrawable.RECTANGLE);
        headlineButtonDrawable.setCornerRadius(AdUnit.dpToPx(3));
        if (placement.getButtonBackgroundHeadlineColor() != null) {
            headlineButtonDrawable.setColor(placement.getButtonBackgroundHeadlineColor());
        } else {
            headlineButtonDrawable.setColor(Color.TRANSPARENT);
        }

        if (placement.getButtonContourHeadlineColor() != null) {
            headlineButtonDrawable.setStroke(AdUnit.dpToPx(2), placement.getButtonContourHeadlineColor());
        } else {
            headlineButtonDrawable.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }

        headlineButtonText.setBackgroundDrawable(headlineButtonDrawable);

        headlineButtonText.setText(buttonText);

        //Setup swipeOff line
        if (placement.getSwipeOffLineColor() != null) {
            // The swipe-off line keeps its inflated colour unless the placement gives one.
            View swipeOffLine = layout.findViewById(R.id.swipe_off_line);
            swipeOffLine.setBackgroundColor(placement.getSwipeOffLineColor());
        }

        Integer infeedColor = placement.getBackgroundInfeedColor();
        Integer headlineColor = placement.getBackgroundHeadlineColor();
        // The background is replaced only when at least one mode colour is configured, and the
        // other mode falls back to its HeadlinePlacement default. The infeed colour is the first
        // layer, which a TransitionDrawable shows until a transition is started.
        if (infeedColor != null || headlineColor != null) {
            ColorDrawable infeedCD = new ColorDrawable(
                    (infeedColor != null) ? infeedColor : HeadlinePlacement.DEFAULT_INFEED_MODE_BACKGROUND_COLOR);

            ColorDrawable headlineCD = new ColorDrawable(
                    (headlineColor != null) ? headlineColor : HeadlinePlacement.DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR);

            TransitionDrawable transitionBackgroundDrawable = new TransitionDrawable(new Drawable[]{infeedCD, headlineCD});

            layout.setBackgroundDrawable(transitionBackgroundDrawable);
        }

        return layout;
    }
}
