/*
 * Turns a JSON ad description into a headline ad unit, either video or HTML depending on its
 * "subtype", and builds the styled cover view that both kinds are shown in. Each variant wraps its
 * content in a HeadlineCoverLayout, which is inflated and styled from the placement settings by
 * createCoverLayout. The variant hands that layout out through getView only after render has built
 * it and while it is not collapsed. The video variant preloads its media file and an optional end
 * card, and reads the real video size. On render it fits the cover to the screen width with a
 * height cap, then pauses, resumes and counts impressions as a ViewabilityMeasurer reports how
 * much of the player is on screen. The HTML variant places its container in the cover's reserved
 * area and adds a timer bar sized from the placement's headline duration, and
 * finishHeadlineSession on either variant closes it and detaches the cover from its parent.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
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
import com.calsavex.ads.ads.components.Component;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.models.EndCardData;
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

/**
 * Holds a factory, the two nested ad-unit variants, and the static helpers they share for building
 * the cover layout and the timer progress bar.
 */
public class Headline {
    /**
     * Footer height below the ad area, converted with dpToPx wherever it is used.
     */
    public static int FOOTER_HEIGHT = 60;

    /**
     * optString returns an empty string when "subtype" is missing, so a missing key falls to the
     * default branch just as an unknown value does, and the caller gets null. For example, a
     * subtype of "video" gives a HeadlineVideo, and "image" gives null.
     */
    static AdUnit createAdUnit(JSONObject adData) {
        switch (adData.optString("subtype")) {
            case "html":
                return new HeadlineHtml(adData);
            case "video":
                return new HeadlineVideo(adData);
            default:
                return null;
        }
    }

    /**
     * Video variant: preload fetches the file and measures it, render builds the cover and starts
     * viewability-driven playback, and the completion listener from setVideoFeatures ends the
     * session.
     */
    public static class HeadlineVideo extends VideoAd implements InfeedAdInterface, HeadLineAdInterface {
        /**
         * Created in the constructor. render attaches the listener and starts tracking; close and
         * replaceVideoWithEndcard stop it.
         */
        private final ViewabilityMeasurer viewabilityMeasurer;
        /**
         * Null until render runs. getView and leave check for that, but the completion listener,
         * replaceVideoWithEndcard and finishHeadlineSession use it directly.
         */
        HeadlineCoverLayout coverLayout;
        /**
         * Read with optInt, so it is 0 when "headline" is absent; only the value 1 counts as
         * headline mode.
         */
        private final int headlineMode;
        /**
         * Stays 0 until preload's loader reads the file metadata. render falls back to mediaData
         * when either dimension is still 0, and getWidth/getHeight return these raw values.
         */
        private int videoWidth;
        private int videoHeight;

        @Override
        public View getView() throws AdViewException {
            if (player == null || coverLayout == null || coverLayout.isCollapsed()) {
                throw new AdViewException();
            }

            if (!clickUrl.isEmpty()) {
                View.OnClickListener buttonOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redirect(clickUrl);
                        player.signalEvent("click");
                    }
                };

                coverLayout.infeedButton.setOnClickListener(buttonOnClick);
                coverLayout.headlineButton.setOnClickListener(buttonOnClick);
            } else {
                coverLayout.setHideButton(true);
            }

            return coverLayout;
        }

        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);

            HeadlineCoverLayout headlineCoverLayout = createCoverLayout(
                    placementId,
                    getAdvertiserName(),
                    headlineMode == 1,
                    rewarded != 1
            );
            coverLayout = headlineCoverLayout;
            ConstraintLayout reservedView = coverLayout.findViewById(R.id.reserved_for_ad);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) reservedView.getLayoutParams();

            Controller controller = Controller.getInstance();

            int deviceHeight = controller.deviceDescriptor.getPxHeight();
            int deviceWidth = controller.deviceDescriptor.getPxWidth();

            int videoOrAdWidth;
            int videoOrAdHeight;

            // Measured dimensions from preload win; the media data's declared size is used only if
            // the metadata read failed or has not happened.
            if (this.videoWidth == 0 || this.videoHeight == 0) {
                videoOrAdWidth = mediaData.getWidth();
                videoOrAdHeight = mediaData.getHeight();
            } else {
                videoOrAdWidth = this.videoWidth;
                videoOrAdHeight = this.videoHeight;
            }

            // Height the ad would take when scaled to the full device width, using float division.
            // Example: a 1920x1080 video on a 1080x2340 screen gives 1080/1920*1080 = 607.5,
            // truncated to 607.
            int deviceWidthAdHeightRatioSumHeight = (int) ((float) videoOrAdHeight / videoOrAdWidth * deviceWidth);

            // Tall videos are limited to a third of the screen height
            if (deviceWidthAdHeightRatioSumHeight <= deviceWidth
                    ||
                    deviceWidthAdHeightRatioSumHeight <= deviceHeight / 3) {
                // dimensionRatio uses the "width:height" form, so the reserved area keeps the
                // scaled video's shape, e.g. "1080:607".
                lp.dimensionRatio = deviceWidth + ":" + deviceWidthAdHeightRatioSumHeight;

                // The cover is as wide as the screen and as tall as the scaled ad plus the footer
                // converted to pixels, e.g. 607 + dpToPx(60).
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        deviceWidth,
                        deviceWidthAdHeightRatioSumHeight + AdUnit.dpToPx(Headline.FOOTER_HEIGHT));

                coverLayout.setLayoutParams(rlp);
            } else {
                // Capped case. Example: a 1080x1920 portrait video on a 1080x2340 screen scales to
                // 1920, which exceeds both 1080 and 2340/3 = 780, so the area becomes "1080:780".
                lp.dimensionRatio = deviceWidth + ":" + deviceHeight / 3;

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        deviceWidth,
                        deviceHeight / 3 + AdUnit.dpToPx(Headline.FOOTER_HEIGHT));

                coverLayout.setLayoutParams(rlp);

                // In the capped case the player view wraps its content and is centred horizontally
                // by tying start and end to the parent, instead of filling the reserved area.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.endToEnd = ConstraintSet.PARENT_ID;
                layoutParams.startToStart = ConstraintSet.PARENT_ID;

                player.getView().setLayoutParams(layoutParams);
            }

            // Index 0 puts the player first among the reserved area's children, so it is drawn
            // beneath any later siblings.
            reservedView.addView(player.getView(), 0);
            player.addProgressBar(createProgressBar());

            // After the frameless setup, the next statement puts the surface view in the
            // media-overlay layer only when the cover is in headline mode.
            player.setupLayoutForFrameless();

            ((SurfaceView)player.getVideoView()).setZOrderMediaOverlay(coverLayout.isHeadlineMode());

            this.beenRendered = true;
            // Visibility above 50 percent counts as on screen, so exactly 50 pauses the player.
            // The impression is marked only once, when the visible share also reaches
            // impTrackingInView, and MRC registration is then handed the measurer and 2000.
            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int percentsOnScreen, ViewabilityMeasurer.POSITION position) {
                    boolean onScreen = percentsOnScreen > 50;
                    player.setVisible(onScreen);

                    if(onScreen) {
                        if (!impressed && percentsOnScreen >= impTrackingInView) {
                            markImpressed();
                            registerMRCImpression(viewabilityMeasurer, 2000);
                        }

                        // Resume also checks the measurer's last stored reading, not only the
                        // value passed to this callback.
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

            // The listener is registered before tracking begins so the first report is handled,
            // and playback from the file starts only after that.
            viewabilityMeasurer.track(player.getView());
            this.playFromFile();
        }


        @Override
        public void preload() {
            if (!videoData.isValid()) {
                this.broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Invalid video data")));
                return;
            }
            this.context = new WeakReference<>(Controller.getInstance().getContext());
            renderAdComponents();

            String videoUrl = videoData.getVideoUrl();

            final FileLoader loader = new FileLoader(videoUrl);
            loader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    // The loaded flag and prepareVideo come before the metadata read, so a failure
                    // to measure the file does not block playback.
                    loaded = true;
                    player.prepareVideo(loader.getUri(), onVideoPlayerPreparedListener);
                    Log.i("DIO_SDK", "Media file loaded successfully");
                    Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, "DIO_SDK");

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String actualResource = loader.getUri().toString();

                    try {
                        // A missing width or height makes parseInt throw, and the catch leaves the
                        // fields at 0 so render uses mediaData instead. release has its own try so
                        // a failure there is only printed.
                        retriever.setDataSource(actualResource);

                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                        videoWidth = Integer.parseInt(width);
                        videoHeight = Integer.parseInt(height);
                    } catch (Exception e) {
                        Log.i("DIO_SDK", "Can't get metadata from video");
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
                    broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading,
                            new Error("Error preloading media")));
                }
            });

            loader.exec();

            // The end card is optional. A failed end card load is only logged and does not turn
            // into a preload error.
            if(this.endCard != null && this.endCard.getResource() != null) {
                final FileLoader endCardLoader = new FileLoader(this.endCard.getResource());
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

            // Runs once both exec calls have returned, in the same preload call.
            this.callMetricAdLoad();
        }

        @Override
        protected void setVideoFeatures() {
            boolean showSound;
            try {
                showSound = Controller.getInstance().getPlacement(this.getPlacementId()).isShowSoundControl();
            } catch (DioSdkException e) {
                e.printStackTrace();
                showSound = true;
            }

            this.player.setFeature("soundControl", showSound);
            this.player.setFeature("showProgress", true);
            this.player.setFeature("showTimer", false);
            this.player.setFeature("continuous", true);
            this.player.setFeature("viewabilityChange", true);
            this.player.addOnCompleteListener(new Component.OnCompleteListener() {
                @Override
                public void onComplete() {
                    showEndcard();
                    if(coverLayout.isHeadlineMode()) {
                        broadcastHeadlineClose();
                    } else {
                        callCloseTracking();
                        coverLayout.collapse(HeadlineCoverLayout.COLLAPSE_TYPE.DESTROY);
                    }
                }
            });
        }

        @Override
        public void close() {
            super.close();

            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }

            player.getVideoView().suspend();
        }

        @Override
        public void finishHeadlineSession() {
            this.close();

            try {
                ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void leave() {
            if(coverLayout == null) {
                return;
            }
            if (this.getPlayer() != null && !coverLayout.isCollapsed()) {
                this.getPlayer().pause();
            }
        }
        @Override
        protected void replaceVideoWithEndcard() {
            if (!coverLayout.isHeadlineMode()) {
                viewabilityMeasurer.stopTracking();

                super.replaceVideoWithEndcard();
            }
        }

        @Override
        public int getWidth() {
            return videoWidth;
        }

        @Override
        public int getHeight() {
            return videoHeight;
        }

        /**
         * The measurer is created here and not in render, so close and replaceVideoWithEndcard can
         * use it even before rendering.
         */
        public HeadlineVideo(JSONObject adData) {
            super(adData);
            this.adUnitType = AdUnitType.HEADLINE;
            headlineMode = adData.optInt("headline");

            viewabilityMeasurer = new ViewabilityMeasurer(50);
        }

        @Override
        public boolean isHeadline() {
            return headlineMode == 1;
        }

        @Override
        public boolean isRewarded() {
            return rewarded == 1;
        }
    }

    /**
     * HTML variant: render moves the ad container into the cover and adds a timer bar, and getView
     * wires the cover's buttons to the advertiser click URL.
     */
    public static class HeadlineHtml extends HtmlAd implements InfeedAdInterface, HeadLineAdInterface {
        private HeadlineCoverLayout coverLayout;
        private final int headlineMode;
        ViewabilityMeasurer viewabilityMeasurer;

        /**
         * headlineMode uses optInt as in the video variant, so a missing "headline" key means
         * infeed mode.
         */
        public HeadlineHtml(JSONObject adData) {
            super(adData);
            this.adUnitType = AdUnitType.HEADLINE;
            headlineMode = adData.optInt("headline");

            viewabilityMeasurer = new ViewabilityMeasurer(50);

        }

        @Override
        public void finishHeadlineSession() {
            this.close();

            try {
                ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void useCustomClose(boolean useCustomCLose) {
        }

        @Override
        protected void scaleWebView() {
            int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();

            int scalePercentage = (int) Math.round((new Double(screenHeight) / new Double(getHeight()) * 100));

            if(scalePercentage >= 0) {
                ((WebView) this.webView).setInitialScale(scalePercentage);
            }
        }

        @Override
        public void close() {
            super.close();

            if(viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void render(Context context) {
            this.context = new WeakReference<>(context);

            renderComponents();
            coverLayout = createCoverLayout(
                    placementId,
                    getAdvertiserName(),
                    headlineMode == 1,
                    true
            );

            ConstraintLayout reservedView = coverLayout.findViewById(R.id.reserved_for_ad);

            if (((View) container.getLayout()).getParent() != null) {
                ((ViewGroup) ((View) container.getLayout()).getParent()).removeView(container.getLayout());
            }

            // Index 0 keeps the ad content beneath the cover's other children in the reserved
            // area. The progress bar is added after it, and the open listener is set once the
            // container is in place.
            reservedView.addView(container.getLayout(), 0);
            this.addProgressBar(createProgressBar());
            container.setOnOpenListener(new HeadlineHtmlOpenListener(this));

            // A color value of 0 is fully transparent, so the cover's background shows through the
            // web view.
            webView.setBackgroundColor(0);

            // adLayout's parameters must be RelativeLayout ones for this cast. They are edited in
            // place to fill the parent with no margins.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            rlp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rlp.setMargins(0, 0, 0,0);

        }

        @Override
        public View getView() throws AdViewException {
            if (container.getLayout() == null || coverLayout == null || coverLayout.isCollapsed()) {
                throw new AdViewException();
            }

            View.OnClickListener buttonOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirect(getAdvertiserClickUrl());
                    callClickTracking();
                }
            };

            coverLayout.infeedButton.setOnClickListener(buttonOnClick);
            coverLayout.headlineButton.setOnClickListener(buttonOnClick);


            return coverLayout;
        }

        @Override
        public void setupContainerFeatures() {
        }

        @Override
        public int getWidth() {
            return this.width != 0 ? this.width : 320;
        }

        @Override
        public int getHeight() {
            return this.height != 0 ? this.height : 480;
        }

        /**
         * The duration comes from the placement cast to HeadlinePlacement, or 10 seconds if the
         * lookup throws. The bar is aligned to the contained view and added to the container
         * layout, which must be a ViewGroup.
         */
        public void addProgressBar(ProgressBar progressBarTimer) {
            int timeSec;

            try {
                timeSec = ((HeadlinePlacement) Controller.getInstance().getPlacement(placementId)).getHeadlineModeDuration();
            } catch (DioSdkException e) {
                timeSec = 10;
                e.printStackTrace();
            }

            RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // The bar spans the contained view's bottom edge and is 6 units tall after dpToPx
            // conversion.
            pbLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, container.getContainedView().getId());
            pbLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, container.getContainedView().getId());
            pbLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, container.getContainedView().getId());

            pbLayoutParams.height = AdUnit.dpToPx(6);
            progressBarTimer.setLayoutParams(pbLayoutParams);
            // Max is in milliseconds, e.g. a 15-second headline duration gives 15000.
            progressBarTimer.setMax(timeSec * 1000);

            ((ViewGroup) container.getLayout()).addView(progressBarTimer);
        }

        @Override
        public boolean isHeadline() {
            return headlineMode == 1;
        }

        @Override
        public boolean isRewarded() {
            return false;
        }
    }

    /**
     * The layout is inflated with no root, so its XML layout parameters are not applied;
     * MATCH_PARENT width and WRAP_CONTENT height are set explicitly instead. initChildren runs
     * before any child is used. If the placement lookup throws, the cover is returned unstyled,
     * with neither headline mode nor swipe-off set.
     */
    private static HeadlineCoverLayout createCoverLayout(
            String placementId, String advertiserName,
            boolean headlineMode, boolean allowSwipeOff) {
        LayoutInflater inflater = LayoutInflater.from(Controller.getInstance().getContext());
        HeadlineCoverLayout cl = (HeadlineCoverLayout) inflater.inflate(R.layout.headline_ad_layout, null);

        cl.initChildren();
        cl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        HeadlinePlacement hp;
        try {
            hp = (HeadlinePlacement) Controller.getInstance().getPlacement(placementId);
        } catch (DioSdkException e) {
            e.printStackTrace();
            return cl;
        }

        String title = hp.getTitleText();
        String buttonLabel = hp.getButtonText();
        float titleSize = hp.getTitleTextSize();
        float buttonTextSize = hp.getButtonTextSize();
        float advertiserNameTextSize = hp.getAdvertiserNameTextSize();
        Typeface titleTextFont = hp.getTitleTextFont();
        Typeface buttonTextFont = hp.getButtonTextFont();
        Typeface advertiserNameTextFont = hp.getAdvertiserNameTextFont();
        boolean showAdvertiser = hp.isShowAdvertiser();

        // Each optional color and font below is applied only when the placement supplies it, so
        // the layout's defaults remain otherwise. Text sizes are always applied, in dip units.
        cl.setHeadlineMode(headlineMode);
        cl.setAllowSwipeOff(allowSwipeOff);

        TextView titleInfeed = cl.findViewById(R.id.title_infeed_text);
        if (hp.getTitleInfeedColor() != null) {
            titleInfeed.setTextColor(hp.getTitleInfeedColor());
        }
        titleInfeed.setText(title);
        titleInfeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        if (titleTextFont != null) {
            titleInfeed.setTypeface(titleTextFont);
        }

        TextView titleHeadline = cl.findViewById(R.id.title_headline_text);
        if (hp.getTitleHeadlineColor() != null) {
            titleHeadline.setTextColor(hp.getTitleHeadlineColor());
        }
        titleHeadline.setText(title);
        titleHeadline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        if (titleTextFont != null) {
            titleHeadline.setTypeface(titleTextFont);
        }

        // Advertiser texts are filled only when the placement allows them and the name is
        // non-empty. Only the infeed text view is made visible here; the headline one keeps the
        // visibility from the layout.
        if(showAdvertiser && !advertiserName.isEmpty()) {
            TextView advertiserNameInfeedTextView = cl.findViewById(R.id.advertiser_infeed_text);
            advertiserNameInfeedTextView.setText(advertiserName);
            advertiserNameInfeedTextView.setVisibility(View.VISIBLE);

            if (hp.getAdvertiserNameInfeedColor() != null) {
                advertiserNameInfeedTextView.setTextColor(hp.getAdvertiserNameInfeedColor());
            }
            if (advertiserNameTextFont != null) {
                advertiserNameInfeedTextView.setTypeface(advertiserNameTextFont);
            }

            advertiserNameInfeedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, advertiserNameTextSize);

            TextView advertiserNameHeadlineTextView = cl.findViewById(R.id.advertiser_headline_text);
            advertiserNameHeadlineTextView.setText(advertiserName);

            if (hp.getAdvertiserNameHeadlineColor() != null) {
                advertiserNameHeadlineTextView.setTextColor(hp.getAdvertiserNameHeadlineColor());
            }
            if (advertiserNameTextFont != null) {
                advertiserNameHeadlineTextView.setTypeface(advertiserNameTextFont);
            }

            advertiserNameHeadlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, advertiserNameTextSize);
        }



        TextView buttonInfeed = cl.findViewById(R.id.button_infeed_text);
        if (hp.getButtonTextInfeedColor() != null) {
            buttonInfeed.setTextColor(hp.getButtonTextInfeedColor());
        }
        if (buttonTextFont != null) {
            buttonInfeed.setTypeface(buttonTextFont);
        }
        buttonInfeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);

        // Both buttons get a rectangle with 3 dp rounded corners and a 2 dp stroke. The fill
        // defaults to transparent and the stroke to white when the placement gives no color.
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setCornerRadius(AdUnit.dpToPx(3));

        if (hp.getButtonBackgroundInfeedColor() != null) {
            shapeDrawable.setColor(hp.getButtonBackgroundInfeedColor());
        } else {
            shapeDrawable.setColor(Color.TRANSPARENT);
        }

        if (hp.getButtonContourInfeedColor() != null) {
            shapeDrawable.setStroke(AdUnit.dpToPx(2), hp.getButtonContourInfeedColor());
        } else {
            shapeDrawable.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }
        buttonInfeed.setBackgroundDrawable(shapeDrawable);

        buttonInfeed.setText(buttonLabel);

        TextView buttonHeadline = cl.findViewById(R.id.button_headline_text);
        if (hp.getButtonTextHeadlineColor() != null) {
            buttonHeadline.setTextColor(hp.getButtonTextHeadlineColor());
        }
        if (buttonTextFont != null) {
            buttonHeadline.setTypeface(buttonTextFont);
        }
        buttonHeadline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);

        GradientDrawable shapeDrawableHeadline = new GradientDrawable();
        shapeDrawableHeadline.setShape(GradientDrawable.RECTANGLE);
        shapeDrawableHeadline.setCornerRadius(AdUnit.dpToPx(3));

        if (hp.getButtonBackgroundHeadlineColor() != null) {
            shapeDrawableHeadline.setColor(hp.getButtonBackgroundHeadlineColor());
        } else {
            shapeDrawableHeadline.setColor(Color.TRANSPARENT);
        }

        if (hp.getButtonContourHeadlineColor() != null) {
            shapeDrawableHeadline.setStroke(AdUnit.dpToPx(2), hp.getButtonContourHeadlineColor());
        } else {
            shapeDrawableHeadline.setStroke(AdUnit.dpToPx(2), Color.WHITE);
        }
        buttonHeadline.setBackgroundDrawable(shapeDrawableHeadline);

        buttonHeadline.setText(buttonLabel);

        // The swipe-off line keeps its layout color unless the placement sets one.
        if(hp.getSwipeOffLineColor() != null) {
            View line = cl.findViewById(R.id.swipe_off_line);
            line.setBackgroundColor(hp.getSwipeOffLineColor());
        }

        Integer infeedColor = hp.getBackgroundInfeedColor();
        Integer headlineColor = hp.getBackgroundHeadlineColor();

        // The background is replaced only if at least one mode color is set, and the other mode
        // falls back to the placement default. TransitionDrawable starts out showing its first
        // layer, the infeed color.
        if (infeedColor != null || headlineColor != null) {
            ColorDrawable infeedColorDrawable = new ColorDrawable((infeedColor != null) ? infeedColor : HeadlinePlacement.DEFAULT_INFEED_MODE_BACKGROUND_COLOR);
            ColorDrawable headlineColorDrawable = new ColorDrawable((headlineColor != null) ? headlineColor : HeadlinePlacement.DEFAULT_HEADLINE_MODE_BACKGROUND_COLOR);

            Drawable[] drawables = new Drawable[]{
                    infeedColorDrawable,
                    headlineColorDrawable
            };

            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);

            cl.setBackgroundDrawable(transitionDrawable);
        }

        return cl;
    }

    @SuppressLint("ResourceType")
    protected static ProgressBar createProgressBar() {
        Context context = Controller.getInstance().getContext();
        ProgressBar progressBar;

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        progressBar.setId(R.string.videoProgressBar);
        progressBar.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(Color.WHITE)
            );
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }

        return progressBar;
    }
}
