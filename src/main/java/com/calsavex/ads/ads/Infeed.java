/*
 * Builds infeed ad units from JSON and defines the HTML and video variants, both sized 300x250 dp
 * by default. createAdUnit lets AdUnitFactory choose between a mediated unit and the subtype
 * dispatch in createFromSubtype. InfeedHtml lays out web content at a fixed size, optionally
 * scaled to the screen width, and starts viewability tracking only when its container opens,
 * through InfeedHtmlOpenListener. InfeedVideo wraps the player view in an InfeedVideoCoverLayout
 * and uses a viewability measurer to mark the impression and pause or resume playback. When
 * playback completes it slides away a headline, swaps in the end card, or loops. Each close stops
 * viewability tracking and lets go of the views.
 */
package com.calsavex.ads.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.components.VideoBehaviorController;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.HtmlAd;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VideoAd;
import com.calsavex.ads.containers.InfeedVideoCoverLayout;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.mediation.MediatedInfeed;
import com.calsavex.ads.placements.InfeedPlacement;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Infeed {

    /**
     * The default size in dp, used when the ad data gives no width or height, and the fixed layout
     * size of the HTML variant.
     */
    public static final int INFEED_WIDTH = 300;

    public static final int INFEED_HEIGHT = 250;

    /**
     * AdUnitFactory decides, based on the data, whether to build a MediatedInfeed or to dispatch
     * on the subtype field.
     */
    static AdUnit createAdUnit(JSONObject data) {
        return AdUnitFactory.createWithMediationCheck(data,
                MediatedInfeed::new,
                Infeed::createFromSubtype);
    }

    private static AdUnit createFromSubtype(JSONObject adData) {

        String subtype = adData.optString("subtype");

        // Only "video" and "html" are recognised; any other subtype value returns null, so callers
        // must handle a missing unit.
        switch (subtype) {
            case "video":
                return new Infeed.InfeedVideo(adData);
            case "html":
                return new Infeed.InfeedHtml(adData);
        }

        return null;
    }

    public static class InfeedHtml extends HtmlAd implements InfeedAdInterface {
        /**
         * Assigned by InfeedHtmlOpenListener when the container opens, which is why it is
         * package-visible; it stays null until then.
         */
        ViewabilityMeasurer viewabilityMeasurer;

        public InfeedHtml(JSONObject adData) {
            super(adData);
            adUnitType = AdUnitType.INFEED;
        }

        @Override
        public void close() {
            super.close();

            if (viewabilityMeasurer != null) {
                viewabilityMeasurer.stopTracking();
            }

            // Collapses the view to zero height so a closed ad no longer takes space in the feed.
            if (getView() != null && getView().getLayoutParams() != null) {
                getView().getLayoutParams().height = 0;
                getView().requestLayout();
            }

            if (webView == null) {
                return;
            }

            // WebView destruction is posted to the main looper when close runs on another thread.
            // Exceptions are caught only on the direct main-thread path.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() ->
                        webView.destroy());
            } else {
                try {
                    webView.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void render(Context context) throws DioSdkInternalException {
            // Without an ad layout, nothing is rendered: the failure is logged and reported
            // through onFailedToShow, and the method returns early.
            if (this.adLayout == null) {
                Controller.getInstance().logError(
                        "Failed to get ad layout",
                        this.getDescription(),
                        ErrorLevel.ErrorLevelError
                );

                if (this.eventListener != null) {
                    this.eventListener.onFailedToShow(this, new DIOError(
                            DioErrorCode.ErrorShowAd,
                            new Error("Failed to get ad layout")
                    ));
                }

                return;
            }

            InfeedPlacement subPlacement;
            // A failed lookup is treated as having no sub-placement, which only skips the
            // full-width scaling below.
            try {
                subPlacement = (InfeedPlacement) Controller.getInstance().
                        getInlineSubPlacement(getPlacementId(), AdUnitType.INFEED);
            } catch (Exception e) {
                subPlacement = null;
            }

            this.context = new WeakReference<>(context);
            renderComponents();

            // Viewability tracking, and with it the impression, starts only when the container
            // opens, through InfeedHtmlOpenListener.
            container.setOnOpenListener(new InfeedHtmlOpenListener(this));

            this.webView.setBackgroundColor(Color.TRANSPARENT);

            // infeed is always laid out at 300x250
            RelativeLayout.LayoutParams params = null;
            // If the existing params cannot be cast to RelativeLayout params, new match-parent
            // params are created; the width and height are overwritten below in both cases.
            try {
                params = ((RelativeLayout.LayoutParams)
                        this.adLayout.getLayoutParams());
            } catch (Exception e) {
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
            }

            // Removes any margins and centres the ad in its parent, so the full-width scaling
            // below works around the centre.
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            params.width = dpToPx(Infeed.INFEED_WIDTH);
            params.height = dpToPx(Infeed.INFEED_HEIGHT);

            adLayout.setLayoutParams(params);

            if (subPlacement != null && subPlacement.isFullWidth()) {
                // Scales the fixed 300-wide layout to the screen width. Example: a 1080 px screen
                // with dpToPx(300) of 900 gives scale 1.2. Both axes use the same factor, so
                // the 300x250 ratio is kept.
                float scale = (float) Controller.getInstance().deviceDescriptor.getPxWidth()
                        / dpToPx(Infeed.INFEED_WIDTH);
                adLayout.setScaleX(scale);
                adLayout.setScaleY(scale);
            }
        }

        @Override
        public View getView() {
            return this.container.getLayout();
        }

        @Override
        protected void scaleWebView() {
        }

        @Override
        public void openUri(Uri url) {
            // While disableFalseClick is set, URL opens from the ad content are ignored.
            if (disableFalseClick) {
                return;
            }

            super.openUri(url);
        }

        @Override
        public int getWidth() {
            // A width or height of zero means the ad data gave no size, so the 300x250 default is
            // used.
            return width == 0 ? INFEED_WIDTH : width;
        }

        @Override
        public int getHeight() {
            return height == 0 ? INFEED_HEIGHT : height;
        }

        @Override
        public boolean isHeadline() {
            // The HTML variant never has the headline or rewarded behaviour.
            return false;
        }

        @Override
        public boolean isRewarded() {
            return false;
        }
    }

    public static class InfeedVideo extends VideoAd implements InfeedAdInterface {
        private String adLabelText;
        /**
         * The int flags come from the ad data, where 1 means set; a missing key reads as 0,
         * meaning not set.
         */
        private int adLabelHide;
        private int headline;
        private int ctaHide;
        private String ctaText;
        private int advertiserHide;

        private InfeedVideoCoverLayout coverLayout;
        private ViewabilityMeasurer viewabilityMeasurer;

        public InfeedVideo(JSONObject adData) {
            super(adData);
            adUnitType = AdUnitType.INFEED;

            headline = adData.optInt("headline");
            adLabelHide = adData.optInt("adLabelHide");
            // Label and call-to-action texts fall back to "SPONSORED" and "LEARN MORE" when the
            // data omits them.
            adLabelText = adData.optString("adLabelText", "SPONSORED");
            ctaHide = adData.optInt("ctaHide");
            ctaText = adData.optString("ctaText", "LEARN MORE");
            advertiserHide = adData.optInt("advertiserHide");
        }

        @Override
        public void close() {
            super.close();

            if (this.viewabilityMeasurer != null) {
                this.viewabilityMeasurer.stopTracking();
            }

            // Drops the cover layout so getView throws after close.
            if (this.coverLayout != null) {
                this.coverLayout.destroyDrawingCache();
                this.coverLayout = null;
            }
        }

        @Override
        protected void setVideoFeatures() {
            InfeedPlacement placement;
            // Both controls stay enabled if the sub-placement lookup fails.
            boolean soundControlEnabled = true;
            boolean showTimer = true;

            try {
                placement = (InfeedPlacement) Controller.getInstance()
                        .getInlineSubPlacement(getPlacementId(), AdUnitType.INFEED);
                soundControlEnabled = placement.isShowSoundControl();
                showTimer = placement.isShowTimer();

            } catch (Exception e) {
                e.printStackTrace();
            }

            player.setShowSoundControl(soundControlEnabled);
            player.setShowTimer(showTimer);

            player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    // In headline state, the cover slides up by its own height over 500 ms; the
                    // end action then removes it from its parent and closes the ad.
                    if (coverLayout != null && coverLayout.isInHeadlineState()) {
                        InfeedVideoCoverLayout headlineLayout = coverLayout;
                        Runnable endAction = () -> {
                            if (headlineLayout.getParent() != null) {
                                ((ViewGroup) headlineLayout.getParent()).removeView(headlineLayout);
                            }

                            InfeedVideo.this.close();
                        };
                        // headlineLayout keeps the reference for the end action, because close
                        // sets coverLayout to null.
                        coverLayout
                                .animate()
                                .withEndAction(endAction)
                                .y(-coverLayout.getHeight())
                                .setDuration(500)
                                .start();

                        return;
                    }

                    // The listener is removed before the swap so a later completion from the
                    // stopped player cannot run it again.
                    if (isEndCardAvailable()) {
                        player.removeOnCompleteListener(this);
                        replaceVideoWithEndcard();
                        return;
                    }

                    // With no headline and no end card, the video loops: it switches to play/pause
                    // behaviour and restarts.
                    player.setVideoBehaviorController(VideoBehaviorController.factory(VideoBehaviorController.TYPE_PLAY_PAUSE));
                    player.reStart();
                }
            });
        }

        @Override
        protected void replaceVideoWithEndcard() {
            super.replaceVideoWithEndcard();

            if (this.viewabilityMeasurer != null) {
                this.viewabilityMeasurer.stopTracking();
            }

            if (this.coverLayout != null) {
                this.coverLayout.setApplyHeadline(false);
            }

            RelativeLayout videoContainer = player.getView();

            // Pins the container to its current pixel size before its children are removed, so the
            // empty container does not collapse while the end card is added.
            ViewGroup.LayoutParams params = videoContainer.getLayoutParams();

            params.height = videoContainer.getHeight();
            params.width = videoContainer.getWidth();

            videoContainer.setLayoutParams(params);
            videoContainer.removeAllViews();
            player.stop();

            View endCardView = endCard.getView();

            // The end card is added on a later pass of this thread's looper, at index 0, with a
            // one-second fade-in.
            Handler handler = new Handler();
            handler.post(() -> {
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(1000);
                        endCardView.setAnimation(anim);
                        videoContainer.addView(endCardView, 0);
                    }
            );
        }

        @Override
        public void updateCTAButtonText(String ctaButtonText) {
            // Stored so a later render uses the new text, and also pushed to an existing cover
            // layout.
            this.ctaText = ctaButtonText;

            if (this.coverLayout != null) {
                this.coverLayout.updateCtaButtonText(ctaButtonText);
            }
        }

        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<>(context);
            InfeedPlacement subPlacement;

            try {
                subPlacement = (InfeedPlacement) Controller.getInstance()
                        .getInlineSubPlacement(getPlacementId(), AdUnitType.INFEED);
            } catch (Exception e) {
                // Unlike the HTML variant, a failed sub-placement lookup aborts rendering, because
                // the cover layout needs the placement.
                throw new DioSdkInternalException(e, ErrorLevel.ErrorLevelError);
            }

            player.render(context);
            this.addOmAdSession();

            // The advertiser domain is read only when isShowAdvertiser is true, which guarantees a
            // non-empty first entry.
            this.coverLayout = new InfeedVideoCoverLayout(
                    context,
                    subPlacement.isFullWidth(),
                    this.isShowTitle(),
                    this.adLabelText,
                    this.isShowButton(),
                    this.ctaText,
                    this.isShowAdvertiser(),
                    this.isShowAdvertiser() ? adomain.get(0) : null
            );

            // Rewarded ads cannot be swiped off.
            this.coverLayout.setAllowSwipeOff(this.rewarded != 1);
            this.coverLayout.setApplyHeadline(this.headline == 1);
            this.coverLayout.addVideoView(player.getView());

            // customizeLayout runs once, on the first attach to a window, and then this listener
            // removes itself.
            this.coverLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (coverLayout != null) {
                        coverLayout.customizeLayout(subPlacement);
                        coverLayout.removeOnAttachStateChangeListener(this);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });

            if (this.isHeadline()) {
                SurfaceView video = player.getVideoView();

                // Places the video surface above the window's other media surfaces, which the
                // headline cover needs.
                video.setZOrderMediaOverlay(true);

                // Once the headline transform finishes, playback switches to play/pause control,
                // the progress bar is shown, and viewability tracking stops.
                this.coverLayout.addOnTransformFinishListener(() -> {
                    player.setVideoBehaviorController(VideoBehaviorController.factory(VideoBehaviorController.TYPE_PLAY_PAUSE));
                    player.showProgressBar();
                    this.viewabilityMeasurer.stopTracking();
                });
            }

            // Both CTA buttons get the same handler, which redirects to the click URL and signals
            // a "click" event to the player.
            if (!clickUrl.isEmpty() && this.isShowButton()) {
                View.OnClickListener listener = (view) -> {
                    redirect(clickUrl);
                    player.signalEvent("click");
                };
                this.coverLayout.getCtaButtonInfeed().setOnClickListener(listener);
                this.coverLayout.getCtaButtonLabelHeadline().setOnClickListener(listener);
            }

            this.beenRendered = true;

            this.viewabilityMeasurer = new ViewabilityMeasurer(50);
            this.viewabilityMeasurer.addOnViewabilityChangeListener(
                    new ViewabilityMeasurer.OnViewabilityChangeListener() {
                        @Override
                        public void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position) {
                            // The video counts as on screen when at least 50 percent is in view
                            // and isVisible agrees. For example, 60 percent gives
                            // handleState(true), and 40 percent gives false.
                            boolean isEntirelyVisible =
                                    percentage >= 50 &&
                                            ViewabilityMeasurer.isVisible(player.getView());

                            // The impression is marked only once, on the first report at or above
                            // impTrackingInView, and MRC viewability tracking is registered at the
                            // same time.
                            if (!impressed && percentage >= impTrackingInView) {
                                markImpressed();
                                registerMRCImpression(viewabilityMeasurer, VideoAd.MRC_VIDEO_VIEWABLE_DURATION);
                            }

                            // Runs on every viewability report, so playback follows visibility
                            // even after the impression.
                            player.handleState(isEntirelyVisible);
                        }
                    });

            this.viewabilityMeasurer.track(player.getView());
        }

        @Override
        public View getView() throws AdViewException {
            // No view is available before render, after close, or while the cover is in headline
            // state.
            if (player == null || coverLayout == null || coverLayout.isInHeadlineState()) {
                throw new AdViewException();
            }

            return coverLayout;
        }

        @Override
        public int getWidth() {
            return width == 0 ? INFEED_WIDTH : width;
        }

        @Override
        public int getHeight() {
            return height == 0 ? INFEED_HEIGHT : height;
        }

        @Override
        public boolean isHeadline() {
            return headline == 1;
        }

        @Override
        public boolean isRewarded() {
            return rewarded == 1;
        }

        public boolean isShowButton() {
            // The CTA appears only when it is not hidden and there is a click URL to open.
            return ctaHide != 1 && !clickUrl.isEmpty();
        }

        public boolean isShowAdvertiser() {
            // The advertiser shows only when not hidden and the first domain is non-empty.
            return advertiserHide != 1 && !adomain.isEmpty() && !adomain.get(0).isEmpty();
        }

        public boolean isShowTitle() {
            return adLabelHide != 1;
        }
    }
}
