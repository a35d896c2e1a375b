/*
 * Builds interscroller ad units from JSON ad data, in HTML and video variants, and supplies the
 * header, footer, tap-to-learn-more and progress-bar views that both lay over their content.
 * createAdUnit hands the data to AdUnitFactory along with the mediated constructor and a subtype
 * dispatcher. Each variant reads its dwell time from the JSON and its reveal, header and colour
 * settings from the interscroller placement. If the placement lookup throws, reveal and header
 * fall back to on. Viewability tracking starts during render and feeds impression marking, and for
 * video it also feeds play/pause. close stops tracking and marks the unit disposed.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;

import com.calsavex.ads.Controller;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.components.Container;
import com.calsavex.ads.ads.components.CustomVideoView;
import com.calsavex.ads.ads.components.VideoBehaviorController;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InterscrollerAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.mediation.MediatedInterscroller;
import com.calsavex.ads.placements.InterscrollerPlacement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Interscroller {
    /**
     * Gives AdUnitFactory two ways to build the unit from the same JSON: the MediatedInterscroller
     * constructor and the subtype dispatcher below.
     */
    static AdUnit createAdUnit(JSONObject data) {
        return AdUnitFactory.createWithMediationCheck(data, MediatedInterscroller::new, Interscroller::createAdUnitForSubtype);
    }

    /**
     * A missing or unrecognised "subtype" falls to the default branch and yields null, so callers
     * of this builder must cope with a null unit.
     */
    private static AdUnit createAdUnitForSubtype(JSONObject data) {
        switch (data.optString("subtype")) {
            case "video":
                return new InterscrollerVideoAd(data);
            case "html":
                return new InterscrollerDisplayAd(data);
            default:
                return null;
        }
    }

    /**
     * HTML interscroller that shows a web view inside the ad layout, with the shared header on top
     * and, in dwell mode, a footer in the container. Impressions are only counted after the
     * container opens and viewability reaches impTrackingInView.
     */
    public static class InterscrollerDisplayAd extends HtmlAd implements InterscrollerAdInterface {

        /**
         * Width-over-height ratio that adjustLayoutSize uses to size the web view when it is
         * scaled to the ad or in landscape.
         */
        public static final double BASE_ASPECT_RATIO = 0.6666;
        /**
         * Comes from the JSON "dwellTime" with a default of 0. Any positive value turns on dwell
         * mode (footer, touch-blocking header) and is reported as the hold period.
         */
        private int dwellTime;
        private boolean reveal;
        private boolean headerShown;
        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        /**
         * Shared by the open listener set in render, by adjustLayoutSize (last viewability) and by
         * close (stopTracking).
         */
        final ViewabilityMeasurer viewabilityMeasurer;
        /**
         * If the placement lookup fails, this keeps the int default 0, which Android treats as a
         * fully transparent colour.
         */
        private int backgroundColor;
        /**
         * Set only by close, so isDisposed reports whether the unit has been torn down.
         */
        private boolean disposed = false;

        public InterscrollerDisplayAd(JSONObject adData) {
            super(adData);

            adUnitType = AdUnitType.INTERSCROLLER;
            viewabilityMeasurer = new ViewabilityMeasurer(10);
            this.dwellTime = adData.optInt("dwellTime", 0);
            // The cast assumes the inline sub-placement is an InterscrollerPlacement. On
            // DioSdkException, reveal and header default to true while backgroundColor is left
            // unset.
            try {
                InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getInlineSubPlacement(placementId, adUnitType);
                reveal = placement.isReveal();
                headerShown = placement.isShowHeader();
                backgroundColor = placement.getBackGroundColor();
            } catch (DioSdkException e) {
                reveal = true;
                headerShown = true;
            }
        }

        @Override
        public void close() {
            // The parent's close runs first, then tracking is stopped so no further viewability
            // callbacks fire into a closed unit.
            super.close();
            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
            // Collapsing the container to 0 height makes the slot stop taking space in the host
            // layout.
            if (getView() != null && getView().getLayoutParams() != null) {
                getView().getLayoutParams().height = 0;
                getView().requestLayout();
            }

            if (webView != null) {
                // WebView calls must run on the UI thread, so destroy is posted to the main looper
                // rather than called from whatever thread close runs on.
                new Handler(Looper.getMainLooper()).post(webView::destroy);
            }
            disposed = true;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void render(Context ctx) {
            // Without an ad layout, render logs and reports onFailedToShow, then returns before
            // beenRendered or the context is set.
            if (adLayout == null) {
                Controller.getInstance().logError("Failed to get ad layout", getDescription(), ErrorLevel.ErrorLevelError);
                if (eventListener != null) {
                    eventListener.onFailedToShow(this, new DIOError(DioErrorCode.ErrorShowAd, new Error("Failed to get ad layout")));
                }
                return;
            }

            context = new WeakReference<>(ctx);
            renderComponents();
            beenRendered = true;
            // Tracking is deferred until the container opens and is skipped entirely if the ad was
            // already impressed.
            container.setOnOpenListener(new Container.OnOpenListener() {
                public void onOpen() {
                    if (!impressed) {
                        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                            // Starts at 0. Because 0 percent is also ignored, only nonzero changes
                            // act: a sequence of 40, 40, 60 fires events for 40 and 60 only.
                            int lastPercent;

                            public void onViewabilityChange(int percent, ViewabilityMeasurer.POSITION pos) {
                                if (percent == 0 || lastPercent == percent) return;

                                lastPercent = percent;
                                collectAndTriggerEvent(percent);
                                triggerEvent("viewabilityPosition", new JSONArray().put(percent).put(pos));
                                // The impressed check stops repeat registration once it is set, so
                                // the MRC impression is registered at most once per listener.
                                if (percent >= impTrackingInView && !impressed) {
                                    markImpressed();
                                    registerMRCImpression(viewabilityMeasurer, HtmlAd.MRC_DISPLAY_VIEWABLE_DURATION);
                                }
                            }
                        });
                        viewabilityMeasurer.track(getView());
                    }
                }
            });

            RelativeLayout.LayoutParams lp;
            // Layout params of another type make the cast throw, and those are replaced by fresh
            // match-parent params.
            try {
                lp = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            } catch (Exception e) {
                lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            }
            // Whatever the params held before, the ad layout is forced to fill its parent with no
            // margins.
            lp.setMargins(0, 0, 0, 0);
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            adLayout.setLayoutParams(lp);


            //set content bg color
            adLayout.setBackgroundColor(backgroundColor);
            // Adding at the current child count puts the header last, so it draws above the web
            // view content.
            headerLayout = Interscroller.createHeader(getPlacementId(), isDwell());
            adLayout.addView(headerLayout, adLayout.getChildCount());
            if (isDwell()) {
                // The footer goes into the container layout, not the ad layout. It is created GONE
                // and shifted down by its own height.
                footerLayout = Interscroller.createFooter(getPlacementId());
                container.getLayout().addView(footerLayout);
            }
        }

        @Override
        public void adjustLayoutSize(int height, int width, boolean isLandscape) {
            // The offset is in dp: 28 when the header is shown, otherwise 0.
            int headerFooterOffset = showHeader() ? Interscroller.FOOTER_HEIGHT : 0;
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) webView.getLayoutParams();

            if (scaleWebViewToAd == 1 || isLandscape) {
                // heightToWidthRatio is height divided by width, not width over height. With a
                // 1080 wide, 600 tall slot and no header, 600/1080 is about 0.56, which is below
                // 1 / 0.6666, so the web view becomes 600 tall and (int)(600 * 0.6666) = 399 wide,
                // centred horizontally.
                double heightToWidthRatio = (double) height / width;
                if (heightToWidthRatio < 1 / BASE_ASPECT_RATIO) {
                    flp.height = height - dpToPx(headerFooterOffset);
                    flp.width = (int) ((flp.height) * BASE_ASPECT_RATIO);
                    flp.topMargin = dpToPx(headerFooterOffset);
                    flp.gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    // Tall slot example: a 1080 by 2000 slot with a header has a ratio of about
                    // 1.85, which is at least 1.5. The height becomes (int)(1080 / 0.6666) = 1620,
                    // the width fills, and the top margin is dpToPx(28 / 2) = dpToPx(14), using
                    // integer division.
                    flp.height = (int) (width / BASE_ASPECT_RATIO);
                    flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    flp.topMargin = AdUnit.dpToPx(headerFooterOffset / 2);
                    flp.gravity = Gravity.CENTER_VERTICAL;
                }
                webView.setLayoutParams(flp);

            } else {
                // Portrait without scaling: the web view fills the slot and is pushed below the
                // header offset.
                flp.topMargin = dpToPx(headerFooterOffset);
                flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                flp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                webView.setLayoutParams(flp);
            }
            // Re-sends the last measured viewability so that listeners see it again after the size
            // change.
            collectAndTriggerEvent(getViewablityMeasurer().getLastViewability());
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        @Override
        public View getView() {
            return this.container.getLayout();
        }

        @Override
        protected void scaleWebView() {
            // Scale is a percent: device pixel height over ad height, times 100, rounded. A 1920
            // px device with the default 480 height gives 400. getHeight never returns 0, so the
            // division is always defined.
            int scale = (int) Math.round(((double) Controller.getInstance().deviceDescriptor.getPxHeight() / (double) this.getHeight()) * 100);
            if (scale < 0) return;
            this.webView.setInitialScale(scale);
        }


        @Override
        public ProgressBar addProgressBar() {
            ProgressBar mProgressBar = Interscroller.initProgressBar();
            container.getLayout().addView(mProgressBar);
            return mProgressBar;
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
        public void openUri(Uri uri) {
            // When disableFalseClick is set, every URI open is dropped here.
            if (disableFalseClick) return;

            super.openUri(uri);
        }

        public boolean isDisposed() {
            return disposed;
        }

        public boolean isReveal() {
            return this.reveal;
        }

        public boolean showHeader() {
            return this.headerShown;
        }

        @Override
        public boolean isDwell() {
            // Negative values count as off, just like 0.
            return this.dwellTime > 0 ? true : false;
        }

        @Override
        public void disableDwell() {
            this.dwellTime = 0;
        }

        @Override
        public int getHoldPeriod() {
            return this.dwellTime;
        }

        @Override
        public int getWidth() {
            // A width of 0 means unset and falls back to 320; getHeight does the same with 480.
            return this.width == 0 ? 320 : this.width;
        }

        @Override
        public int getHeight() {
            return this.height == 0 ? 480 : this.height;
        }
    }

    /**
     * Video interscroller built on the VideoAd player. Viewability drives play/pause and the
     * impression, the CTA, header and footer are stacked over the player view, and an end card can
     * replace the video when playback finishes.
     */
    public static class InterscrollerVideoAd extends VideoAd implements InterscrollerAdInterface {
        private int dwellTime;
        private boolean reveal;
        private boolean headerShown;
        /**
         * Sound control and tap hint default to on and stay on if the placement lookup fails.
         */
        private boolean showSoundControl = true;
        private boolean showTapHint = true;
        private RelativeLayout headerLayout;
        private RelativeLayout footerLayout;
        /**
         * Defaults to TAP_TO_LEARN_MORE. It is read only when render builds the CTA layout, so
         * changes made through updateCTAButtonText after render do not alter the text already
         * shown.
         */
        private String ctaText;
        private final ViewabilityMeasurer viewabilityMeasurer;
        private boolean disposed = false;
        private int backgroundColor;

        public InterscrollerVideoAd(JSONObject adData) {
            super(adData);

            adUnitType = AdUnitType.INTERSCROLLER;
            viewabilityMeasurer = new ViewabilityMeasurer(10);
            this.dwellTime = adData.optInt("dwellTime", 0);
            this.ctaText = adData.optString("ctaText", TAP_TO_LEARN_MORE);
            try {
                InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getInlineSubPlacement(placementId, adUnitType);
                reveal = placement.isReveal();
                headerShown = placement.isShowHeader();
                showSoundControl = placement.isShowSoundControl();
                showTapHint = placement.isShowTapHint();
                backgroundColor = placement.getBackGroundColor();
            } catch (DioSdkException e) {
                reveal = true;
                headerShown = true;
            }
        }

        @SuppressLint("ResourceType")
        @Override
        public void render(Context ctx) throws DioSdkInternalException {
            context = new WeakReference<>(ctx);
            // The player must render first, because getVideoView and getView are used by every
            // later step.
            this.player.render(ctx);
            this.addOmAdSession();
            if (headerShown) {
                CustomVideoView mVideoView = player.getVideoView();

                RelativeLayout.LayoutParams lp;
                try {
                    lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                } catch (Exception e) {
                    lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                }

                // With a header, the video gets a top margin of the header height and is also
                // shifted down by half of it in pixels (integer division), for example 28 dp of
                // margin plus 14 dp of translation.
                lp.topMargin = AdUnit.dpToPx(Interscroller.HEADER_HEIGHT);
                mVideoView.setTranslationY(AdUnit.dpToPx(Interscroller.HEADER_HEIGHT) / 2);
                mVideoView.setLayoutParams(lp);
            }

            this.beenRendered = true;
            // Unlike the display variant, tracking starts at render time. handleState is called on
            // every change with playing set to true only at 50 percent or more while the view is
            // visible, so 49 percent pauses.
            viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
                @Override
                public void onViewabilityChange(int percent, ViewabilityMeasurer.POSITION pos) {
                    boolean playing = percent >= 50 && ViewabilityMeasurer.isVisible(player.getView());
                    if (!impressed && percent >= impTrackingInView) {
                        markImpressed();
                        registerMRCImpression(viewabilityMeasurer, VideoAd.MRC_VIDEO_VIEWABLE_DURATION);
                    }
                    player.handleState(playing);
                }
            });
            viewabilityMeasurer.track(player.getView());
            // The CTA is built only when the tap hint is enabled and there is a click URL. It is
            // moved down by the header height and raised to Z 10 so it draws above the video.
            if (showTapHint && !clickUrl.isEmpty()) {
                RelativeLayout mCta = createCtaLayout(ctaText);
                player.getView().addView(mCta, player.getView().getChildCount());
                mCta.setTranslationY(AdUnit.dpToPx(Interscroller.HEADER_HEIGHT));
                mCta.setTranslationZ(10f);
                // Looked up by the same id that createCtaLayout assigns to its inner strip.
                LinearLayout tapButton = mCta.findViewById(R.string.tapToLearnMoreLayout);

                if (tapButton != null) {
                    tapButton.setOnClickListener(view -> redirect(clickUrl));
                }
            }
            // The footer is added before the header, which makes the header the last child and
            // keeps it drawn on top.
            if (isDwell()) {
                footerLayout = Interscroller.createFooter(getPlacementId());
                player.getView().addView(footerLayout, player.getView().getChildCount());
            }
            headerLayout = Interscroller.createHeader(getPlacementId(), isDwell());
            player.getView().addView(headerLayout, player.getView().getChildCount());
            player.getView().setBackgroundColor(backgroundColor);
        }

        @Override
        protected void setVideoFeatures() {
            player.setShowSoundControl(showSoundControl);
            player.setShowTimer(false);
            player.setSoundControlsOnTop(true);
            // Without an end card, a completed video switches to a play/pause behaviour and
            // restarts, so it loops. With an end card, this listener removes itself first so that
            // a later completion cannot start the swap again.
            player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    if (!isEndCardAvailable()) {
                        player.setVideoBehaviorController(VideoBehaviorController.factory(VideoBehaviorController.TYPE_PLAY_PAUSE));
                        player.reStart();
                    } else {
                        player.removeOnCompleteListener(this);
                        replaceVideoWithEndcard();
                    }
                }
            });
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
        protected void replaceVideoWithEndcard() {
            // Tracking stops here so viewability no longer drives the now-stopped player.
            super.replaceVideoWithEndcard();
            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
            RelativeLayout playerWrapper = player.getView();
            // Children are collected before removal, because removing views inside the index loop
            // would shift later indices and skip views; only the header is kept.
            List<View> toRemove = new ArrayList<>();
            for (int i = 0; i < playerWrapper.getChildCount(); i++) {
                if (playerWrapper.getChildAt(i) != getHeaderLayout())
                    toRemove.add(playerWrapper.getChildAt(i));
            }
            for (View child : toRemove) {
                playerWrapper.removeView(child);
            }
            player.stop();
            final View endCardView = endCard.getView();

            // With a header, the end card is placed below it by a top margin equal to the header
            // height.
            if (headerShown) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.topMargin = AdUnit.dpToPx(Interscroller.HEADER_HEIGHT);
                endCardView.setLayoutParams(lp);
            }

            // This Handler binds to the calling thread's looper, so the insert runs on a later
            // pass of that thread's queue. Inserting at index 0 keeps the header drawn above the
            // end card, which fades in over 1000 ms.
            Handler mainHandler = new Handler();
            mainHandler.post(() -> {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1000);
                endCardView.setAnimation(animation);
                playerWrapper.addView(endCardView, 0);
            });
        }

        @Override
        public void adjustLayoutSize(int height, int width, boolean isLandscape) {

        }

        @Override
        public void close() {
            // Besides stopping tracking, close nulls the header and footer, so their getters
            // return null afterwards.
            super.close();
            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }
            if (headerLayout != null) {
                headerLayout.destroyDrawingCache();
                headerLayout = null;
            }
            if (footerLayout != null) {
                footerLayout.destroyDrawingCache();
                footerLayout = null;
            }
            disposed = true;
        }

        @Override
        public ProgressBar addProgressBar() {
            ProgressBar mProgressBar = Interscroller.initProgressBar();
            this.player.getView().addView(mProgressBar);
            return mProgressBar;
        }

        @Override
        public ViewabilityMeasurer getViewablityMeasurer() {
            return viewabilityMeasurer;
        }

        public boolean isDisposed() {
            return disposed;
        }

        public boolean isReveal() {
            return reveal;
        }

        @Override
        public boolean isDwell() {
            return dwellTime > 0 ? true : false;
        }

        @Override
        public void disableDwell() {
            dwellTime = 0;
        }

        @Override
        public int getHoldPeriod() {
            return dwellTime;
        }

        @Override
        public void updateCTAButtonText(String cta) {
            this.ctaText = cta;
        }

        @Override
        public int getWidth() {
            return this.width == 0 ? 320 : this.width;
        }

        @Override
        public int getHeight() {
            return this.height == 0 ? 480 : this.height;
        }
    }

    /**
     * Heights and padding are in dp and converted through dpToPx. HEADER_TEXT_SIZE goes to
     * TextView.setTextSize, whose default unit is sp.
     */
    public static final int HEADER_HEIGHT = 28;
    public static final int FOOTER_HEIGHT = 28;
    public static final int HEADER_TEXT_SIZE = 14;
    public static final int HEADER_TEXT_PADDING = 5;
    public static final String TAP_TO_LEARN_MORE = "Tap to Learn More";

    @SuppressLint("ClickableViewAccessibility")
    public static RelativeLayout createHeader(String placementId, boolean dwell) {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        boolean isShowHeader = true;
        int headerColor = Color.WHITE;
        int headerBgColor = InterscrollerPlacement.DEFAULT_HEADER_BACKGROUND_COLOR;
        String headerText = "Scroll to continue with content";
        Typeface font = null;
        float headerSize = HEADER_TEXT_SIZE;
        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getInlineSubPlacement(placementId, AdUnitType.INTERSCROLLER);
            isShowHeader = placement.isShowHeader();
            headerColor = placement.getHeaderColor();
            headerBgColor = placement.getHeaderBackgroundColor();
            headerText = placement.getHeaderText();
            headerSize = placement.getHeaderTextSize();
            font = placement.getHeaderTextFont();
        } catch (DioSdkException e) {
            e.printStackTrace();
        }
        // In dwell mode the text becomes "Sponsored", but only while it still equals the default
        // text, so custom placement text is kept.
        if (dwell && headerText.equals("Scroll to continue with content")) {
            headerText = "Sponsored";
        }
        RelativeLayout header = new RelativeLayout(context);
        header.setBackgroundColor(Color.TRANSPARENT);
        header.setPadding(0, 0, 0, 0);

        FrameLayout.LayoutParams headerLP = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AdUnit.dpToPx(HEADER_HEIGHT));
        headerLP.gravity = Gravity.TOP;

        header.setLayoutParams(headerLP);
        TextView title = new TextView(context);
        title.setText(headerText);
        title.setTextSize(headerSize);
        // Without a placement font the default typeface is made bold.
        if (font != null) {
            title.setTypeface(font);
        } else {
            title.setTypeface(null, Typeface.BOLD);
        }
        title.setPadding(AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(headerColor);
        title.setBackgroundColor(headerBgColor);

        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);

        title.setLayoutParams(lpTitle);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleLayout.setBackgroundColor(Color.TRANSPARENT);
        titleLayout.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        titleLayout.setLayoutParams(lpLayout);
        titleLayout.addView(title);
        header.addView(titleLayout);

        if (!isShowHeader) {
            header.setVisibility(View.GONE);
        }
        // In dwell mode the header consumes every touch by returning true and gets an empty click
        // listener, so taps on it never reach the content underneath.
        if (dwell) {
            header.setOnTouchListener((view, motionEvent) -> true);
            header.setOnClickListener(view -> {
            });
        }
        return header;
    }

    /**
     * Uses the placement's footer colours when it can read them, otherwise the header defaults;
     * the text is fixed.
     */
    public static RelativeLayout createFooter(String placementId) {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        int headerColor = Color.WHITE;
        int headerBgColor = InterscrollerPlacement.DEFAULT_HEADER_BACKGROUND_COLOR;
        try {
            InterscrollerPlacement placement = (InterscrollerPlacement) Controller.getInstance().getInlineSubPlacement(placementId, AdUnitType.INTERSCROLLER);
            headerColor = placement.getFooterColor();
            headerBgColor = placement.getFooterBackgroundColor();
        } catch (DioSdkException e) {
            e.printStackTrace();
        }
        RelativeLayout footer = new RelativeLayout(context);
        footer.setBackgroundColor(Color.TRANSPARENT);
        footer.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams footerLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AdUnit.dpToPx(FOOTER_HEIGHT));
        // Anchored to the bottom of a RelativeLayout parent and sized FOOTER_HEIGHT dp.
        footerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        footer.setLayoutParams(footerLP);
        TextView title = new TextView(context);
        title.setText("Scroll to continue with content");
        title.setTextSize(HEADER_TEXT_SIZE);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING), AdUnit.dpToPx(HEADER_TEXT_PADDING));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(headerColor);
        title.setBackgroundColor(headerBgColor);

        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);

        title.setLayoutParams(lpTitle);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleLayout.setBackgroundColor(Color.TRANSPARENT);
        titleLayout.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        titleLayout.setLayoutParams(lpLayout);
        titleLayout.addView(title);
        footer.addView(titleLayout);
        // The Z lift keeps it above its siblings, and translating it down by its own height puts
        // it just past the bottom edge. It starts GONE.
        ViewCompat.setTranslationZ(footer, AdUnit.dpToPx(FOOTER_HEIGHT));
        footer.setTranslationY(AdUnit.dpToPx(FOOTER_HEIGHT));
        footer.setVisibility(View.GONE);
        return footer;
    }

    /**
     * Builds a bottom-aligned strip 125 dp tall with a gray gradient. Its 60 dp top padding pushes
     * the icon and text row toward the lower part of the strip, and that row is drawn at 50
     * percent alpha.
     */
    private static RelativeLayout createCtaLayout(String ctaText) {
        Context context = Controller.getInstance().getContext().getApplicationContext();

        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(lp);

        LinearLayout linearLayout = new LinearLayout(context);
        // render finds this inner strip by this id to attach the click that redirects to the click
        // URL.
        linearLayout.setId(R.string.tapToLearnMoreLayout);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setBackground(AppCompatResources.getDrawable(Controller.getInstance().getContext(), R.drawable.gray_gradient));
        // The horizontal padding of 5 is in raw pixels, while the top padding is converted from
        // dp.
        linearLayout.setPadding(5, AdUnit.dpToPx(60), 5, 0);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                AdUnit.dpToPx(125));

        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(lp2);

        ImageView tapImage = new ImageView(context);
        tapImage.setImageResource(R.drawable.ic_tap);
        tapImage.setBackgroundColor(Color.TRANSPARENT);

        TextView tapText = new TextView(context);
        tapText.setText(ctaText);
        tapText.setTextSize(15);
        tapText.setTypeface(null, Typeface.BOLD);
        tapText.setPadding(AdUnit.dpToPx(5), AdUnit.dpToPx(5), AdUnit.dpToPx(5), AdUnit.dpToPx(5));
        tapText.setGravity(Gravity.START);
        tapText.setTextColor(Color.WHITE);
        tapText.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setAlpha((float) 0.5);
        linearLayout2.addView(tapImage);
        linearLayout2.addView(tapText);
        linearLayout.addView(linearLayout2);
        layout.addView(linearLayout);
        return layout;
    }

    /**
     * Returns a hidden, white-tinted horizontal bar 4 dp tall, aligned to the parent bottom and
     * raised in Z so it draws over siblings. Callers add it to their own container and decide when
     * to show it.
     */
    public static ProgressBar initProgressBar() {
        Context context = Controller.getInstance().getContext().getApplicationContext();
        ProgressBar mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setProgress(0);
        mProgressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.height = AdUnit.dpToPx(4);

        mProgressBar.setLayoutParams(lp);
        mProgressBar.setBackgroundColor(Color.TRANSPARENT);
        ViewCompat.setTranslationZ(mProgressBar, AdUnit.dpToPx(FOOTER_HEIGHT));
        mProgressBar.setVisibility(View.GONE);
        return mProgressBar;
    }
}
