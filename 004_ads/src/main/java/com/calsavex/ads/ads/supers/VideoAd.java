/*
 * Base class for video ads. The constructor reads the click URL, default mute, reward flag,
 * click-tracking URLs and verification scripts from the JSON source. preload then builds a
 * VideoPlayer and routes its click, sound, start, completion and error callbacks to the ad's event
 * listener. A stream is prepared straight from its remote Uri; any other media is downloaded with
 * FileLoader first and prepared from the local Uri. The Open Measurement session and its event
 * objects are shared fields set in addOmAdSession, which reads player.getView() and so needs the
 * player already built. Lifecycle calls pause, resume and stop the player, close also shrinks the
 * view's height to zero, and screen capture copies the video surface's pixels.
 */
package com.calsavex.ads.ads.supers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.VideoPlayer;
import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.ads.models.VerificationScriptData;
import com.calsavex.ads.exceptions.AdViewException;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.tools.FileLoader;
import com.calsavex.ads.tools.Utils;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;
import com.iab.omid.library.displayio.adsession.media.InteractionType;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;
import com.iab.omid.library.displayio.adsession.media.Position;
import com.iab.omid.library.displayio.adsession.media.VastProperties;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply setVideoFeatures, which runs last in setupVideoPlayer, once every listener is
 * attached.
 */
public abstract class VideoAd extends MediaAd {
    protected VideoPlayer player;
    protected final String clickUrl;
    /**
     * 1, the default when the key is absent, makes the player start muted; any other value passes
     * false to the factory.
     */
    protected final int defaultMute;
    /**
     * The same list object is stored as the "click" entry of trackingEvents, which is handed to
     * the player in setupVideoPlayer.
     */
    protected ArrayList<String> clickTracking = new ArrayList<>();
    protected int rewarded;
    public static final int MRC_VIDEO_VIEWABLE_DURATION = 2000;
    protected ArrayList<VerificationScriptData> verificationScripts;
    protected MediaEvents omMediaEvents;

    public VideoAd(JSONObject source) {
        super(source);
        // optString yields an empty string for a missing key, so clickUrl is never null, and an
        // empty value means no click listener is attached to the player.
        this.clickUrl = source.optString("clickUrl");
        this.defaultMute = source.optInt("defaultMute", 1);
        this.rewarded = source.optInt("rewarded");
        JSONArray clickTrackings = source.optJSONArray("clickTracking");
        // The null check sits in the loop condition, so a missing array adds nothing and the loop
        // simply ends.
        for (int i = 0; clickTrackings != null && i < clickTrackings.length(); i++){
            clickTracking.add(clickTrackings.optString(i));
        }

        // The SDK's own beacon is appended after the advertiser URLs even when the source lists
        // none, so the click list is never empty.
        clickTracking.add(dioClickTrackingBeacon());
        this.trackingEvents.put("click", clickTracking);

        verificationScripts = VerificationScriptData.convertVerificationScripts(source.optJSONArray("verificationScripts"));
    }

    @Override
    protected void callImpBeacons() {
        // Impression reporting is delegated to the player rather than fired from the ad itself.
        this.player.impressed();
    }

    protected void setupVideoPlayer(){
        this.player = VideoPlayer.factory(mediaDuration, defaultMute == 1, mediaData.isStreamType(), mediaData.getWidth(), mediaData.getHeight());
        this.player.setEvents(this.trackingEvents);
        if (!clickUrl.isEmpty()){
            this.player.addOnClickListener(new VideoPlayer.OnClickListener() {
                @Override
                public void onClick() {
                    redirect(clickUrl);
                    // Redirect runs first, and any exception from the OM interaction call is
                    // caught, so navigation happens whether or not measurement succeeds.
                    if (omAdEvents != null) {
                        try {
                            omMediaEvents.adUserInteraction(InteractionType.CLICK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        this.player.setOnSoundToggleListener(new VideoPlayer.OnSoundToggleListener() {
            @Override
            public void onSoundToggle(boolean sound) {
                if (eventListener != null) {
                    eventListener.onSoundToggle(sound);
                }
            }
        });
        this.player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                if (eventListener != null) {
                    eventListener.onAdCompleted(VideoAd.this);
                }
            }
        });
        this.player.addOnStartListener(new BaseMediaPlayer.OnStartListener() {
            @Override
            public void onStart() {
                if (eventListener != null) {
                    eventListener.onAdStarted(VideoAd.this);
                }
            }
        });
        this.player.addOnErrorListener(new BaseMediaPlayer.OnErrorListener() {
            @Override
            public void onError(DIOError error) {
                if (eventListener != null) {
                    eventListener.onFailedToShow(VideoAd.this);
                }
            }
        });

        // Called after all listeners are registered, so subclass setup works on a fully wired
        // player.
        setVideoFeatures();
    }

    @Override
    public boolean reportUserClick() {
        // Needs a player built by preload, since signalEvent is called without a null check; the
        // method always reports the click as handled.
        redirect(this.clickUrl);
        this.player.signalEvent("click");
        return true;
    }

    @Override
    public void toggleSound(boolean sound) {
        // Before preload there is no player, so a sound toggle is silently ignored.
        if (this.player != null) {
            this.player.enableSound(sound, true);
        }
    }

    protected void addOmAdSession() {
        // With measurement turned off, no session or event objects are created and the OM calls
        // elsewhere stay inactive.
        if (!Controller.getInstance().getOpenMeasurementEnabled()){
            return;
        }

        omAdSession = OmController.getInstance().createVideoAdSession(player.getView(), verificationScripts, null);

        // If creation fails, the event fields stay unset and triggerOmLoadedEvent returns early
        // for the same reason.
        if (omAdSession == null) {
            return;
        }

        omAdEvents = AdEvents.createAdEvents(omAdSession);
        omMediaEvents = MediaEvents.createMediaEvents(omAdSession);

        // Both event objects are created before start(), the order the OM SDK requires for media
        // events.
        player.setOmMediaEvents(omMediaEvents);
        Log.i("DIO_SDK", "OM session start");
        omAdSession.start();
    }

    protected void triggerOmLoadedEvent() {
        if (omAdSession == null) {
            return;
        }
        // Reports the media as non-skippable, autoplaying and in standalone position.
        VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
        omAdEvents.loaded(vastProperties);
        Log.i("DIO_SDK", "OM loaded event");
    }

    protected abstract void setVideoFeatures();

    @Override
    public void preload() {
        // Invalid media fails before a player exists, so getView and getVideoView will throw
        // afterwards.
        if (!mediaData.isValid()) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Invalid media data")));
            return;
        }

        this.setupVideoPlayer();
        // Only the downloaded-file path fires the OM loaded event, and only after the file has
        // arrived.
        if (mediaData.isStreamType()) {
            player.prepareMediaPlayer(context.get(), Uri.parse(mediaData.getMediaUrl()), onMediaPlayerPreparedListener);
        } else {
            FileLoader fileLoader = new FileLoader(mediaData.getMediaUrl());
            fileLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    triggerOmLoadedEvent();
                    player.prepareMediaPlayer((Context) context.get(), fileLoader.getUri(), onMediaPlayerPreparedListener);
                }

                @Override
                public void onLoadError() {
                    broadcastPreloadError(
                            new DIOError(DioErrorCode.ErrorLoading, new Error("Error preloading media"))
                    );
                }
            });
            fileLoader.exec();
        }
        // Runs as soon as loading has started, before any download or player preparation has
        // completed.
        callMetricAdLoad();
    }

    /**
     * Throws AdViewException until preload has created the player.
     */
    public View getView() throws AdViewException {
        if (this.player != null) {
            return this.player.getView();
        } else {
            throw new AdViewException();
        }
    }

    public SurfaceView getVideoView() throws AdViewException {
        if (this.player != null) {
            return this.player.getVideoView();
        } else {
            throw new AdViewException();
        }
    }

    @Override
    public void reenter() {
        if (this.player != null){
            // Resumes only a paused player, so calling reenter on one that is already playing does
            // nothing.
            if (!player.isPlaying()) {
                getPlayer().resume();
            }
        }
    }

    @Override
    public void leave() {
        if (getPlayer() != null){
            getPlayer().pause();
        }
    }
    @Override
    public void close() {
        super.close();

        if (this.player != null){
            this.player.stop();
        }

        // Any failure here, including AdViewException when no player was built, is swallowed, so
        // close never throws from the collapse step.
        try {
            View view = getView();
            int initialHeight = view.getLayoutParams().height;
            // A height of zero means the view is already collapsed, so no animation is started.
            if(initialHeight != 0){
                // Collapse the ad view's height down to zero
                ValueAnimator slideAnimator = ValueAnimator.ofInt(initialHeight, 0);
                ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();

                // Each frame writes the animated value into the shared LayoutParams and requests a
                // layout, shrinking the view over 400 ms.
                slideAnimator.addUpdateListener(animation -> {
                    layoutParams.height = (int) animation.getAnimatedValue();
                    view.requestLayout();
                });
                slideAnimator.setDuration(400).start();
            }
        } catch (Exception e) { }
    }

    @Override
    public String getAdvertiserClickUrl() {
        // Turns the impression beacon into a click beacon, e.g. ".../imp?a=1" becomes
        // ".../click?a=1&tracked=1&advertiserClickUrl=" plus the URI-encoded clickUrl.
        return this.dioImpBeacon().replace("imp?", "click?") + "&tracked=1&advertiserClickUrl=" + Uri.encode(this.clickUrl);
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    protected void replaceVideoWithEndcard() {
        // Endcard clicks fire only the SDK click beacon, not the advertiser clickTracking list,
        // and then redirect to the URL the endcard supplies.
        endCard.setEndcardClickListener((url) -> {
            AdUnit.callBeacon(dioClickTrackingBeacon());
            redirect(url);
        });
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public void getScreenCapture(AdUnit.ScreenCaptureListener screenCaptureListener) {
        // Every failure path hands null to the listener and returns, so each call produces exactly
        // one callback.
        View videoContainer;
        SurfaceView videoSurface;
        try {
            videoContainer = getView();
            videoSurface = getVideoView();
        } catch (AdViewException e) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        // A surface that has not been laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions.
        if (videoSurface.getWidth() <= 0 || videoSurface.getHeight() <= 0){
            screenCaptureListener.onScreenCaptured(null);
            return;
        }
        // PixelCopy from a SurfaceView needs API 24, so older devices always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Point out = new Point();
            videoContainer.getGlobalVisibleRect(new Rect(), out);
            // The bitmap matches the surface size, not the container's, because PixelCopy fills it
            // from the surface.
            final Bitmap bitmap = Bitmap.createBitmap(videoSurface.getWidth(), videoSurface.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.OnPixelCopyFinishedListener pixelCopyListener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int i) {
                    if (i == PixelCopy.SUCCESS) {
                        Point point = new Point();
                        Rect videoRect = new Rect();
                        // Container and surface sizes and the surface's visible rectangle are read
                        // when the copy finishes, not when it was requested.
                        videoSurface.getGlobalVisibleRect(videoRect, point);
                        screenCaptureListener.onScreenCaptured(
                                new ScreenCapture(bitmap, videoContainer.getWidth(), videoContainer.getHeight(), videoSurface.getWidth(), videoSurface.getHeight(), Utils.subsRectOffset(videoRect, point))
                        );
                    } else {
                        screenCaptureListener.onScreenCaptured(null);
                    }
                }
            };
            try {
                // new Handler() binds to the calling thread's looper, so the result callback runs
                // on that thread; a thread without a looper or an invalid surface throws, which is
                // caught below.
                PixelCopy.request(videoSurface, bitmap, pixelCopyListener, new Handler());
            } catch (Exception e) {
                screenCaptureListener.onScreenCaptured(null);
                Controller.getInstance().logError(
                        "Fail to get screen capture : " + e.toString(),
                        Log.getStackTraceString(e),
                        ErrorLevel.ErrorLevelError
                );
                e.printStackTrace();
            }
        } else {
            screenCaptureListener.onScreenCaptured(null);
        }
    }
}
