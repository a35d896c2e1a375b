/*
 * Shows an out-stream VAST video ad inside an inflated cover layout whose playback follows how
 * much of it is on screen. preload() parses the media file and downloads it, reporting success or
 * failure to every preload listener. render() builds the player, wraps its view in the cover, and
 * attaches a viewability listener that pauses, resumes and records the impression. getView() works
 * only after render() has created the player and while the cover is expanded. The completion
 * listener added in setVideoFeatures() removes the cover and closes the ad when playback ends.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.OutStreamVideoPlacement;
import com.calsavex.ads.R;
import com.calsavex.ads.ads.components.VideoPlayer;
import com.calsavex.ads.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.ads.supers.VastAd;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.containers.OutStreamVideoCoverLayout;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OutStreamVideo extends VastAd implements InfeedAdInterface {
    OutStreamVideoCoverLayout coverLayout;
    /**
     * One measurer per ad: render() attaches its listener and starts tracking, and close() stops
     * it.
     */
    private ViewabilityMeasurer viewabilityMeasurer = new ViewabilityMeasurer(50L);

    public OutStreamVideo(String requestId, JSONObject data, JSONObject dimensions) {
        super(requestId, data, dimensions);
    }


    static AdUnit create(String sType, String requestId, JSONObject data, JSONObject dimensions) {
        OutStreamVideo ad = new OutStreamVideo(requestId, data, dimensions);
        ad.setFormat("video");

        return ad;
    }

    /**
     * Inflates a fresh cover and colors it from the placement's settings; if the placement lookup
     * throws DioSdkException, the default white text and default background colors stay in effect.
     */
    private static OutStreamVideoCoverLayout createCoverLayout(String placementId) {
        LayoutInflater layoutInflater = LayoutInflater.from(Controller.getInstance().getContext());
        OutStreamVideoCoverLayout cover = (OutStreamVideoCoverLayout) layoutInflater.inflate(R.layout.ad_item_layout, null);
        cover.initChildren();

        int textColor = Color.WHITE;
        int expandedBackgroundColor = OutStreamVideoPlacement.DEFAULT_EXPANDED_BACKGROUND_COLOR;
        int collapsedBackgroundColor = OutStreamVideoPlacement.DEFAULT_COLLAPSED_BACKGROUND_COLOR;

        try {
            OutStreamVideoPlacement placement = (OutStreamVideoPlacement)Controller.getInstance().getPlacement(placementId);
            textColor = placement.getTextColor();
            expandedBackgroundColor = placement.getExpandedBackgroundColor();
            collapsedBackgroundColor = placement.getCollapsedBackgroundColor();
        } catch (DioSdkException e) {
            e.printStackTrace();
        }

        ((TextView) cover.findViewById(R.id.advertisement_text)).setTextColor(textColor);
        ((TextView) cover.findViewById(R.id.sponsored_text)).setTextColor(textColor);
        ((TextView) cover.findViewById(R.id.learn_more_btn)).setTextColor(textColor);
        ((TextView) cover.findViewById(R.id.learn_more_btn_collapsed)).setTextColor(textColor);

        ColorDrawable drawable = new ColorDrawable(expandedBackgroundColor);
        ColorDrawable drawable2 = new ColorDrawable(collapsedBackgroundColor);

        // TransitionDrawable shows layer 0 first and fades to layer 1 when a transition starts, so
        // the expanded color must come first and the collapsed color second.
        Drawable[] layers = {drawable, drawable2};
        TransitionDrawable crossfader = new TransitionDrawable(layers);
        cover.setBackgroundDrawable(crossfader);

        return cover;
    }

    @Override
    public View getView() throws AdViewException {
        // Fails unless render() has run and the cover is expanded; on success both learn-more
        // buttons get a fresh listener that redirects to clickUrl.
        if (this.player != null) {
            if (coverLayout == null || coverLayout.isCollapsed()) {
                throw new AdViewException();
            }
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirect(clickUrl);
                }
            };

            coverLayout.learnMore.setOnClickListener(clickListener);
            coverLayout.learnMoreCollapsed.setOnClickListener(clickListener);

        } else {
            throw new AdViewException();
        }

        return coverLayout;
    }

    @Override
    public void render(Context ctx) throws DioSdkInternalException {
        // A weak reference lets the context be garbage-collected even while this ad still exists.
        this.context = new WeakReference<>(ctx);
        this.renderAdComponents();
        coverLayout = createCoverLayout(placementId);

        // A missing "snap" value counts as 1; only exactly 1 turns snapping on, so 0 or 2 both
        // turn it off.
        int snap = data.optInt("snap", 1);
        coverLayout.setSnap(snap == 1);
        // Index 0 makes the cover draw the video beneath its existing text and buttons.
        coverLayout.addView(this.player.getView(), 0);
        this.player.setupLayoutForFrameless();
        this.beenRendered = true;

        viewabilityMeasurer.addOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener() {
            @Override
            public void onViewabilityChange(int viewability, ViewabilityMeasurer.POSITION posistion) {
                // Visibility needs strictly more than 50 percent, so exactly 50 counts as hidden
                // and pauses playback.
                boolean visible = (viewability > 50);
                player.setVisible(visible);

                if (visible) {
                    // ad is visible
                    if (!impressed && viewability >= Controller.getInstance().getImpTrackingPercent()) {
                        // not yet impressed and the visible percentage reached the tracking threshold
                        markImpressed();
                        registerMRCImpression(viewabilityMeasurer, 2000);
                    }

                    // Resumes only a stopped player, so repeated visible callbacks do not restart
                    // playback that is already running.
                    if (!player.isPlaying() && viewabilityMeasurer.getLastViewability() > 50) {
                        player.resume();
                    }
                } else if (player.isPlaying()) {
                    // pause while the ad is mostly out of view
                    player.pause();
                }
            }
        });
        // Tracking starts only after the listener is attached, so the first viewability report
        // reaches it.
        viewabilityMeasurer.track(player.getView());

        playFromFile();
    }

    @Override
    public void preload() {
        // A parse failure is only printed; the null check below then reports it to the listeners.
        try {
            this.parseMediaFile();
        } catch (DioSdkInternalException e) {
            e.printStackTrace();
        }

        if (this.videoData == null) {
            // Without video data, every preload listener gets onError and no download starts.
            for (OnPreloadListener preloadListener : preloadListeners) {
                preloadListener.onError();
            }

            return;
        }

        url =  this.videoData.optString("url");

        FileLoader fileLoader = new FileLoader(url);
        fileLoader.setListener(new FileLoader.OnLoadedListener() {
            @Override
            public void onLoaded() {
                Log.i("VastAd", "Media file loaded successfully");
                Controller.getInstance().logMessage("Media file loaded successfully", 3, "VastAd");
                for (OnPreloadListener preloadListener: preloadListeners) {
                    preloadListener.onLoaded();
                }
            }

            @Override
            public void onLoadError() {
                for (OnPreloadListener preloadListener: preloadListeners) {
                    preloadListener.onError();
                }
                Controller.getInstance().logMessage("Error loading media file", 3, "VastAd");
            }
        });

        // The load metric is sent right after exec() and does not wait for onLoaded.
        fileLoader.exec();
        callMetricAdLoad();
    }

    @Override
    protected void setVideoFeatures() {
        // Only muting comes from the ad data, defaulting to unmuted; the other features are fixed
        // for this format.
        this.player.setFeature("defaultMute", this.data.optBoolean("defaultMute", false));
        this.player.setFeature("soundControl", Boolean.TRUE);
        this.player.setFeature("showProgress", Boolean.TRUE);
        this.player.setFeature("showTimer", Boolean.FALSE);
        this.player.setFeature("continuous", Boolean.TRUE);
        this.player.setFeature("viewabilityChange", Boolean.TRUE);
        this.player.addOnCompleteListener(new OutStreamVideoCompletionListener(this));
    }

    public ViewabilityMeasurer getViewablityMeasurer() {
        return this.viewabilityMeasurer;
    }

    @Override
    public void close() {
        super.close();

        // The parent's close runs first, then viewability tracking stops, so no later callback can
        // pause or resume the player.
        if (this.viewabilityMeasurer != null){
            this.viewabilityMeasurer.stopTracking();
        }
    }

    @Override
    public void leave() {
        // Before render() there is no cover and nothing to stop; a collapsed cover also leaves the
        // player running.
        if (coverLayout == null) {
            return;
        }
        if (this.getPlayer() != null && !coverLayout.isCollapsed()) {
            this.getPlayer().stop();
        }
    }

    @Override
    public void reenter() {
        // Any state other than Playing, including paused or stopped, restarts playback from the
        // file.
        if (this.getPlayer() != null && this.getPlayer().state != VideoPlayer.PlayerState.Playing) {
            this.playFromFile();
        }
    }
}
