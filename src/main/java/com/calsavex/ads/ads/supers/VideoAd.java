/*
 * Implements the video behavior of media ads. It reads the click, mute, reward,
 * verification-script and out-of-view playback settings, builds a VideoPlayer in preload, and
 * routes player callbacks to the ad's event listener. preload checks the media data and sets up
 * the player. It then prepares the player directly from a stream URL, or downloads the file with
 * FileLoader first, and reports the result through the listener inherited from MediaAd. The player
 * field stays null until setupVideoPlayer runs, so getView, getVideoView and screen capture fail
 * or report null before that. close collapses the view and then releases the player.
 */
package com.calsavex.ads.ads.supers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.components.VideoBehaviorController;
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
import com.iab.omid.library.displayio.adsession.media.InteractionType;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;
import com.iab.omid.library.displayio.adsession.media.Position;
import com.iab.omid.library.displayio.adsession.media.VastProperties;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VideoAd extends MediaAd {
    protected VideoPlayer player;
    protected final String clickUrl;
    protected final ArrayList<String> clickTracking = new ArrayList<>();
    protected MediaEvents omMediaEvents;
    protected ArrayList<VerificationScriptData> verificationScripts;
    public final static int MRC_VIDEO_VIEWABLE_DURATION = 2000;
    protected final int defaultMute;
    protected final int rewarded;
    protected final int allowPlaybackWhenOutOfView;

    public VideoAd(JSONObject adData) {
        super(adData);

        clickUrl = adData.optString("clickUrl");
        // Muting defaults to on: a missing "defaultMute" gives 1, and setupVideoPlayer treats only
        // 1 as muted.
        defaultMute = adData.optInt("defaultMute", 1);
        rewarded = adData.optInt("rewarded");

        JSONArray clickTrackingUrls = adData.optJSONArray("clickTracking");

        for (int i = 0; clickTrackingUrls != null && i < clickTrackingUrls.length(); i++) {
            clickTracking.add(clickTrackingUrls.optString(i));
        }

        // The SDK's own click beacon is added after the advertiser's URLs. The whole list is
        // stored as the "click" event in the shared map that setupVideoPlayer hands to the player.
        clickTracking.add(dioClickTrackingBeacon());
        trackingEvents.put("click", clickTracking);

        verificationScripts = VerificationScriptData.convertVerificationScripts(adData.optJSONArray("verificationScripts"));

        allowPlaybackWhenOutOfView = adData.optInt("allowPlaybackWhenOutOfView");
    }

    @Override
    protected void callImpBeacons() {
        // Impressions are handled by the player, so this call needs setupVideoPlayer to have run
        // first.
        player.impressed();
    }

    /**
     * preload calls this only after the media data passes validation. It creates a player sized
     * from the media data and attaches the common listeners, then calls setVideoFeatures last, so
     * subclasses add their features after all the common listeners are in place.
     */
    protected void setupVideoPlayer() {
        player = VideoPlayer.factory(mediaDuration, defaultMute == 1, mediaData.getWidth(), mediaData.getHeight());
        player.setVideoBehaviorController(
                VideoBehaviorController.factory(allowPlaybackWhenOutOfView)
        );
        player.setEvents(trackingEvents);

        // No click listener is attached when "clickUrl" is missing, because optString then returns
        // an empty string.
        if (!clickUrl.isEmpty()) {
            player.addOnClickListener(new VideoPlayer.OnClickListener() {
                @Override
                public void onClick() {
                    redirect(clickUrl);

                    // addOmAdEvents and the media events are assigned together in addOmAdSession,
                    // so the click is reported to Open Measurement only after a session exists;
                    // any exception from that call is printed and ignored.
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

        player.setOnSoundToggleListener(new VideoPlayer.OnSoundToggleListener() {
            @Override
            public void onSoundToggle(boolean soundState) {
                if (eventListener != null) {
                    eventListener.onSoundToggle(soundState);
                }
            }
        });

        player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                if (eventListener != null) {
                    eventListener.onAdCompleted(VideoAd.this);
                }
            }
        });

        player.addOnStartListener(new BaseMediaPlayer.OnStartListener() {
            @Override
            public void onStart() {
                if (eventListener != null) {
                    eventListener.onAdStarted(VideoAd.this);
                }
            }
        });

        player.addOnErrorListener(new BaseMediaPlayer.OnErrorListener() {
            @Override
            public void onError(DIOError error) {
                if (eventListener != null) {
                    eventListener.onFailedToShow(VideoAd.this, error);
                    if (player != null) {
                        // After it forwards its first error, this listener removes itself, so
                        // later player errors are not reported again as failures to show. If there
                        // is no event listener, it stays registered.
                        player.removeOnErrorListener(this);
                    }
                }
            }
        });

        setVideoFeatures();
    }

    /**
     * Hook for subclasses, run at the end of setupVideoPlayer.
     */
    protected abstract void setVideoFeatures();

    @Override
    public boolean reportUserClick() {
        // Always returns true. It also signals the player's "click" event, which is the key the
        // constructor used for the clickTracking list.
        redirect(clickUrl);
        player.signalEvent("click");
        return true;
    }

    @Override
    public void toggleSound(boolean sound) {
        if (this.player != null) {
            this.player.enableSound(sound, true);
        }
    }

    @Override
    public void preload() {
        // Invalid media data ends the preload before any player is created, so the player stays
        // null.
        if(!mediaData.isValid()) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Invalid media data")));
            return;
        }
        setupVideoPlayer();

        // Stream media is prepared straight from its URL. Any other media is fetched by FileLoader
        // first, and the player is prepared from the loader's URI inside onLoaded.
        if (mediaData.isStreamType()) {
            Controller.getInstance()
                    .logMessage(
                            "Preparing video player for streaming. URL: " + mediaData.getMediaUrl() + " " +
                            getDescription(),
                            Log.DEBUG,
                            "DIO_SDK"
                    );
            player.prepareMediaPlayer(
                    context.get(),
                    Uri.parse(mediaData.getMediaUrl()),
                    onMediaPlayerPreparedListener
            );
        } else {
            FileLoader loader = new FileLoader(mediaData.getMediaUrl());

            loader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    Controller.getInstance()
                            .logMessage(
                                "Preparing video player for playing local file. " +
                                getDescription(),
                                Log.DEBUG,
                                "DIO_SDK"
                            );
                    player.prepareMediaPlayer(
                            context.get(),
                            loader.getUri(),
                            onMediaPlayerPreparedListener
                    );
                }

                @Override
                public void onLoadError() {
                    broadcastPreloadError(
                            new DIOError(DioErrorCode.ErrorLoading,
                            new Error("Error preloading media"))
                    );
                }
            });

            Controller.getInstance()
                    .logMessage(
                            "Start preloading media. URL: " + mediaData.getMediaUrl() + getDescription(),
                            Log.DEBUG,
                            "DIO_SDK"
                    );

            // The loader is started only after its listener is set, so the loaded or error
            // callback has somewhere to go.
            loader.exec();
        }

        // Reached on both branches once the media data is valid, whatever the preparation result
        // turns out to be.
        callMetricAdLoad();
    }

    /**
     * Throws AdViewException while there is no player, which is the case before preload or after
     * invalid media data.
     */
    public View getView() throws AdViewException {
        if (player != null) {
            return player.getView();
        }

        throw new AdViewException();
    }

    public SurfaceView getVideoView() throws AdViewException {
        if (player != null) {
            return player.getVideoView();
        }

        throw new AdViewException();
    }

    @Override
    public void reenter() {
        // Resumes only a player that exists and is not already playing; leave pauses without
        // checking whether the player is playing.
        if(player != null && !player.isPlaying()) {
            this.getPlayer().resume();
        }
    }

    @Override
    public void leave() {
        if (this.getPlayer() != null) {
            this.getPlayer().pause();
        }
    }

    @Override
    public void close() {
        super.close();

        int initialHeight = 0;

        try {
            // A missing player throws AdViewException here, and missing layout params throw
            // NullPointerException. Both are swallowed by the empty catch, so the player is still
            // released below.
            final View view = getView();
            initialHeight = view.getLayoutParams().height;

            // Collapse the ad view down to zero height
            if (initialHeight != 0) {
                // For example, a height of 300 animates to 0 over 400 ms, and each frame writes
                // the current value into the layout params and requests a new layout. A height of
                // 0 skips the animation.
                ValueAnimator anim = ValueAnimator.ofInt(initialHeight, 0);

                final ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();

                anim.setDuration(400).addUpdateListener(
                        valueAnimator -> {
                            layoutParams.height = (int) valueAnimator.getAnimatedValue();
                            view.requestLayout();
                        }
                );

                anim.start();
            }

        } catch (Exception e){
        }

        if (player != null) {
            player.release();
        }
    }

    @Override
    public String getAdvertiserClickUrl(){
        // Builds the SDK click URL from the impression beacon. Every "imp?" becomes "click?", then
        // tracked=1 and the URL-encoded clickUrl are appended. For example, a beacon ending in
        // "imp?id=5" ends in "click?id=5&tracked=1&advertiserClickUrl=" followed by the encoded
        // clickUrl.
        return dioImpBeacon().replace("imp?","click?") + "&tracked=1&advertiserClickUrl=" + Uri.encode(clickUrl);
    }

    public VideoPlayer getPlayer(){
        return player;
    }

    protected void replaceVideoWithEndcard() {
        // This only installs the end card's click handler, and it needs endCard to be non-null. A
        // click fires the SDK click beacon and then redirects to the URL the end card supplies.
        endCard.setEndcardClickListener((url) -> {
            callBeacon(dioClickTrackingBeacon());
            redirect(url);
        });
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    protected void getScreenCapture(ScreenCaptureListener screenCaptureListener) {
        View view;
        SurfaceView surface;

        try {
            view = getView();
            surface = getVideoView();
        } catch (AdViewException e) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        if (surface == null || view == null) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        // A surface with zero size has not been laid out yet, and Bitmap.createBitmap rejects zero
        // dimensions, so null is returned first.
        if (surface.getWidth() <= 0 || surface.getHeight() <= 0) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        Point point = new Point();
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect, point);

        Bitmap bitmap = Bitmap.createBitmap(
                surface.getWidth(),
                surface.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        PixelCopy.OnPixelCopyFinishedListener pixelCopyFinishedListener = copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                Point videoViewPoint = new Point();
                Rect videoViewRect = new Rect();
                // The surface's visible rect is read only when the copy finishes. It goes through
                // Utils.subsRectOffset with its global point and is returned together with the
                // container and surface sizes.
                surface.getGlobalVisibleRect(videoViewRect, videoViewPoint);
                screenCaptureListener.onScreenCaptured(
                        new ScreenCapture(bitmap, view.getWidth(), view.getHeight(),surface.getWidth(),
                                surface.getHeight(), Utils.subsRectOffset(videoViewRect, videoViewPoint))
                );
            } else {
                screenCaptureListener.onScreenCaptured(null);
            }
        };
        try {
            // new Handler() binds to the calling thread's Looper, so the callback runs on that
            // thread. Without a Looper the call throws, and the catch below reports null.
            PixelCopy.request(surface, bitmap, pixelCopyFinishedListener, new Handler());
        } catch (Exception e) {
            screenCaptureListener.onScreenCaptured(null);
            Controller.getInstance().logError(
                    "Fail to get screen capture : " + e,
                    Log.getStackTraceString(e),
                    ErrorLevel.ErrorLevelError
            );
            e.printStackTrace();
        }
    }

    /**
     * Runs only when Open Measurement is enabled, and needs the player because it registers
     * player.getView(). With a session, it creates the ad and media events, gives the media events
     * to the player, starts the session and then sends the loaded event. A null session leaves the
     * OM fields unset.
     */
    protected void addOmAdSession() {
        if (Controller.getInstance().getOpenMeasurementEnabled()) {
            omAdSession = OmController.getInstance().createVideoAdSession(
                    player.getView(),
                    verificationScripts,
                    null
            );

            if (omAdSession != null) {
                omAdEvents = AdEvents.createAdEvents(omAdSession);
                omMediaEvents = MediaEvents.createMediaEvents(omAdSession);
                player.setOmMediaEvents(omMediaEvents);
                Log.i("DIO_SDK", "OM session start");
                omAdSession.start();
                triggerOmLoadedEvent();
            }
        }
    }

    protected void triggerOmLoadedEvent() {
        // In addOmAdSession, omAdEvents is assigned before this runs, so checking the session is
        // enough there.
        if (omAdSession == null) {
            return;
        }
        // Describes the video to Open Measurement as non-skippable, auto-playing (true) and
        // standalone.
        VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
        omAdEvents.loaded(vastProperties);
        Log.i("DIO_SDK", "OM loaded event");
    }
}
