/*
 * Builds a video ad from a JSON ad description, downloads its video and optional end-card image,
 * and plays the video in an InfeedVideoPlayer. The constructor parses the click URL and the beacon
 * lists into trackingEvents, which setupVideoPlayer hands to the player along with click, sound,
 * error and completion listeners. preload must run first: it captures the context, creates the
 * player, fetches the media through FileLoader and reports success only once the player is
 * prepared. When playback completes and the end card was downloaded, the video is swapped for a
 * fading-in image that handles its own click redirect and beacons. Open Measurement events and
 * screen captures work from the same player view.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.components.InfeedVideoPlayer;
import com.calsavex.ads.ads.components.OmController;
import com.calsavex.ads.ads.models.EndCardData;
import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.ads.models.VerificationScriptData;
import com.calsavex.ads.ads.models.VideoData;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InfeedVideoAd extends AdUnit {
    public static final int MRC_VIDEO_VIEWABLE_DURATION = 2000;
    /**
     * Landing URL read with optString, so it is an empty string when absent; empty disables the
     * player click listener but is still the fallback target for end-card clicks.
     */
    protected final String clickUrl;
    protected InfeedVideoPlayer player;
    protected final VideoData videoData;
    /**
     * Read from "duration" and defaulting to 0; only passed to the player constructor.
     */
    protected final int videoDuration;
    /**
     * 1, the default when the key is missing, starts the player muted; any other value starts it
     * with sound.
     */
    protected final int defaultMute;
    /**
     * Holds the end-card resource; its uri stays unset until the end-card download succeeds, and
     * replaceVideoWithEndcard is gated on that uri.
     */
    protected EndCardData endCard;
    @SuppressWarnings("unused")
    protected int rewarded;
    /**
     * Event name to beacon URL list, handed to the player in setupVideoPlayer; the keys "click"
     * and "impressionEvent" always map to clickTracking and impressions.
     */
    protected HashMap<String, ArrayList<String>> trackingEvents = new HashMap<>();
    protected ArrayList<String> clickTracking = new ArrayList<>();
    protected ArrayList<String> impressions = new ArrayList<>();
    protected ArrayList<VerificationScriptData> verificationScripts;
    /**
     * Both OM event objects stay null until addOmAdSession creates a session.
     */
    protected MediaEvents omMediaEvents;
    protected AdEvents omAdEvents;
    public InfeedVideoAd(JSONObject adData) {
        super(adData);

        // The opt getters never throw: missing numeric keys become 0, except defaultMute which
        // becomes 1.
        this.clickUrl = adData.optString("clickUrl");
        this.videoDuration = adData.optInt("duration");
        this.defaultMute = adData.optInt("defaultMute", 1);
        this.rewarded = adData.optInt("rewarded");

        this.videoData = VideoData.convertVideoData(adData.optJSONObject("videoData"));
        this.endCard = EndCardData.convertEndCardData(adData.optJSONObject("endCard"));

        JSONArray impressions = adData.optJSONArray("impressions");
        // The null check in the loop condition leaves the list empty when the array is missing.
        for (int i = 0; impressions != null && i < impressions.length(); i++) {
            this.impressions.add(impressions.optString(i));
        }

        JSONArray click_tracking = adData.optJSONArray("clickTracking");
        for (int i = 0; click_tracking != null && i < click_tracking.length(); i++) {
            this.clickTracking.add(click_tracking.optString(i));
        }

        // The SDK's own click beacon goes last, after any ad-supplied URLs, so clickTracking is
        // never empty.
        this.clickTracking.add(dioClickTrackingBeacon());

        // Order matters: parsing first lets the two puts below overwrite any "click" or
        // "impressionEvent" key the JSON supplied with the lists built above.
        parseTrackingEvents(adData.optJSONObject("trackingEvents"));

        this.trackingEvents.put("click", this.clickTracking);
        this.trackingEvents.put("impressionEvent", this.impressions);

        this.verificationScripts = VerificationScriptData.convertVerificationScripts(adData.optJSONArray("verificationScripts"));
    }

    private void parseTrackingEvents(JSONObject trackingEvents) {
        if (trackingEvents == null) {
            return;
        }

        for (Iterator<String> it = trackingEvents.keys(); it.hasNext(); ) {
            String event = it.next();
            try {
                JSONArray jsonArray = (JSONArray) trackingEvents.get(event);
                ArrayList<String> tmpList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optString(i).startsWith("http")) {
                        tmpList.add(jsonArray.optString(i));
                    }
                }
                if (!tmpList.isEmpty()) {
                    this.trackingEvents.put(event, tmpList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void callImpBeacons() {
        player.impressed();
    }

    /**
     * Creates the player and wires its listeners; preload calls it before starting the download,
     * and it ends by letting the subclass add features through setVideoFeatures.
     */
    protected void setupVideoPlayer() {
        player = new InfeedVideoPlayer(videoDuration, this.defaultMute == 1);
        player.setEvents(trackingEvents);
        // With no clickUrl the player gets no click listener at all.
        if (!clickUrl.isEmpty()) {
            player.addOnClickListener(new InfeedVideoPlayer.OnClickListener() {
                @Override
                public void onClick() {
                    redirect(clickUrl);
                    if (omAdEvents != null) {
                        omMediaEvents.adUserInteraction(InteractionType.CLICK);
                    }
                }
            });
        }

        player.setOnSoundToggleListener(new InfeedVideoPlayer.OnSoundToggleListener() {
            @Override
            public void onSoundToggle(boolean soundOn) {
                if (eventListener != null) {
                    eventListener.onSoundToggle(soundOn);
                }
            }
        });

        player.addOnErrorListener(new InfeedVideoPlayer.OnErrorListener() {
            @Override
            public void onError(int what, int extra, String videoUri) {
                // Diagnostics for the error log; for a local path starting with "/", the cached
                // file's readability, size and modification time are added so the log shows the
                // state of the downloaded file.
                JSONObject videoMeta = new JSONObject();
                try {
                    videoMeta.put("placement", placementId);
                    videoMeta.put("demand", "rtb");
                    videoMeta.put(adUnitType.getValue(), true);
                    if (videoUri.startsWith("/")) {
                        File file = new File(videoUri);
                        videoMeta.put("readable", file.canRead());
                        videoMeta.put("size", file.length());
                        videoMeta.put("ctime", file.lastModified());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Controller.getInstance().logError("video error no." + what + "-" + extra + " when loading url " + videoUri,
                        "", videoMeta, ErrorLevel.ErrorLevelError);
                // The error is logged first, then the external listener is told, then the subclass
                // hook runs.
                if (errorListener != null) {
                    errorListener.onError();
                }
                handleVideoPlayerError();
            }
        });

        player.addOnCompleteListener(new InfeedVideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                // The end card is shown only if its image finished downloading, because the uri is
                // set only in the end-card loader's onLoaded.
                if (endCard != null && endCard.getUri() != null) {
                    replaceVideoWithEndcard();
                }
            }
        });

        setVideoFeatures();
    }

    @SuppressWarnings({"EmptyMethod"})
    protected abstract void setVideoFeatures();

    /**
     * Empty by default; subclasses override it to react after an error has been logged and
     * reported.
     */
    protected void handleVideoPlayerError() {}

    @Override
    public void preload() {
        // Invalid video data fails fast, before the context is captured or any player is created.
        if (!videoData.isValid()) {
            broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Invalid video data")));
            return;
        }

        // Held weakly; prepareVideoPlayer reads it later, once the download has finished.
        context = new WeakReference<>(Controller.getInstance().getContext());
        setupVideoPlayer();
        FileLoader loader = new FileLoader(videoData.getVideoUrl());
        loader.setListener(new FileLoader.OnLoadedListener() {
            @Override
            public void onLoaded() {
                // Sends the OM loaded event before preparing; it does nothing unless an OM session
                // already exists.
                triggerOmLoadedEvent();
                // Preload success is broadcast from onVideoPlayerPrepared rather than here, so a
                // downloaded but unplayable file still ends in a preload error.
                player.prepareVideoPlayer(context.get(), loader.getUri(), onVideoPlayerPreparedListener);
                Log.i("DIO_SDK", "Media file loaded successfully");
                Controller.getInstance().logMessage("Media file loaded successfully", Log.DEBUG, "DIO_SDK");
            }

            @Override
            public void onLoadError() {
                broadcastPreloadError(new DIOError(DioErrorCode.ErrorLoading, new Error("Error preloading media")));
            }
        });
        loader.exec();

        // The end-card download runs independently: a failure is only logged, never fails the
        // preload, and leaves the uri unset so no end card replaces the video.
        if (endCard != null && endCard.getResource() != null) {
            FileLoader endCardLoader = new FileLoader(endCard.getResource());
            endCardLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    endCard.setUri(endCardLoader.getUri());
                    Log.i("DIO_SDK", "Endcard loaded successfully");
                    Controller.getInstance().logMessage("Endcard loaded successfully", Log.DEBUG, "DIO_SDK");
                }

                @Override
                public void onLoadError() {
                    Log.i("DIO_SDK", "Failed to preload endcard");
                    Controller.getInstance().logMessage("Failed to preload endcard", Log.DEBUG, "DIO_SDK");
                }
            });
            endCardLoader.exec();
        }

        // The load metric is recorded as soon as the downloads start, without waiting for them to
        // finish.
        callMetricAdLoad();
    }

    /**
     * Turns the player's preparation result into the base class's preload success or error
     * broadcast.
     */
    protected InfeedVideoPlayer.OnVideoPlayerPreparedListener onVideoPlayerPreparedListener = new InfeedVideoPlayer.OnVideoPlayerPreparedListener() {
        @Override
        public void onVideoPlayerPrepared() {
            broadcastPreloadSuccess();
        }

        @Override
        public void onVideoPlayerPreparedError(DIOError err) {
            broadcastPreloadError(err);
        }
    };

    @Override
    public void toggleSound(boolean status) {
        player.enableSound(status, true);
    }

    /**
     * Does nothing when Open Measurement is off or no session is created; otherwise stores the
     * session, shares its AdEvents with the base class and its MediaEvents with the player, then
     * starts it. Needs the player to exist, since the session is built on the player's view.
     */
    protected void addOmAdSession() {
        if (!Controller.getInstance().getOpenMeasurementEnabled()) {
            return;
        }

        AdSession adSession = OmController.getInstance().createVideoAdSession(this.player.getView(), this.verificationScripts, null);

        if (adSession == null) {
            return;
        }

        setOmAdSession(adSession);
        this.omAdEvents = AdEvents.createAdEvents(adSession);
        super.setOmAdEvents(this.omAdEvents);

        this.omMediaEvents = MediaEvents.createMediaEvents(adSession);
        player.setOmMediaEvents(this.omMediaEvents);
        Log.i("DIO_SDK", "OM session start");
        adSession.start();
    }

    protected void triggerOmLoadedEvent() {
        if (this.omAdSession == null) {
            return;
        }

        // Describes the ad to OM as non-skippable, auto-playing and standalone.
        VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
        this.omAdEvents.loaded(vastProperties);
        Log.i("DIO_SDK", "OM loaded event");
    }

    /**
     * Both view getters throw AdViewException until preload has created the player, which
     * getScreenCapture relies on to answer null.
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
        // Resumes only a paused player, so re-entering during playback leaves it running as is.
        if (player != null && !player.isPlaying()) {
            getPlayer().resume();
        }
    }

    @Override
    public void leave() {
        if (getPlayer() != null) {
            getPlayer().pause();
        }
    }

    public InfeedVideoPlayer getPlayer() {
        return player;
    }

    protected void replaceVideoWithEndcard() {
        // The player's root view is cast to RelativeLayout; its children are removed and the media
        // player released before the end card goes in.
        RelativeLayout rootView = (RelativeLayout) player.getView();
        rootView.removeAllViews();
        player.getMediaPlayer().release();
        View endcardView = createEndcardView();
        // The end card is added at index 0 on a later message-loop pass, fading from transparent
        // to opaque over one second.
        Handler handler = new Handler();
        handler.post(() -> {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(1000);
            endcardView.setAnimation(alphaAnimation);
            rootView.addView(endcardView, 0);
        });
    }

    protected View createEndcardView() {
        ImageView endcardView = new ImageView(Controller.getInstance().getContext());
        endcardView.setImageURI(endCard.getUri());
        endcardView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Redirects to the end card's own click URL when it has one, else to the ad's clickUrl.
        // With an end-card tracking URL only the SDK beacon and that URL fire; otherwise every
        // clickTracking URL fires, and that list already ends with the SDK beacon.
        endcardView.setOnClickListener(view -> {
            String redirectUrl;

            if (endCard.getClickUrl() != null) {
                redirectUrl = endCard.getClickUrl();
            } else {
                redirectUrl = clickUrl;
            }
            redirect(redirectUrl);

            if (endCard.getClickTrackingUrl() != null) {
                AdUnit.callBeacon(dioClickTrackingBeacon());
                AdUnit.callBeacon(endCard.getClickTrackingUrl());
            } else {
                for (String url : clickTracking) {
                    AdUnit.callBeacon(url);
                }
            }
        });

        return endcardView;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public void getScreenCapture(AdUnit.ScreenCaptureListener screenCaptureListener) {
        View inAdView;
        SurfaceView view;
        try {
            inAdView = getView();
            view = getVideoView();
        } catch (AdViewException e) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            screenCaptureListener.onScreenCaptured(null);
            return;
        }

        // PixelCopy exists from API 24 (N); older versions always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Point inAdOffset = new Point();
            Rect inAdRect = new Rect();
            inAdView.getGlobalVisibleRect(inAdRect, inAdOffset);

            // The bitmap matches the surface's current size; PixelCopy reads the SurfaceView's own
            // pixels, which a normal view draw does not include.
            final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(),
                    Bitmap.Config.ARGB_8888);

            PixelCopy.OnPixelCopyFinishedListener pixelCopyListener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        Point inAdOffset = new Point();
                        Rect inAdRect = new Rect();
                        // The visible area of the video surface is measured when the copy finishes
                        // and passed, through Utils.subsRectOffset, to ScreenCapture.
                        view.getGlobalVisibleRect(inAdRect, inAdOffset);

                        ScreenCapture screenCapture = new ScreenCapture(
                                bitmap, inAdView.getWidth(), inAdView.getHeight(),
                                view.getWidth(), view.getHeight(),
                                Utils.subsRectOffset(inAdRect, inAdOffset)
                        );

                        screenCaptureListener.onScreenCaptured(screenCapture);
                    } else {
                        screenCaptureListener.onScreenCaptured(null);
                    }
                }
            };
            try {
                // The result is delivered through a new Handler on the calling thread; an
                // exception from the request is answered with null and logged.
                PixelCopy.request(view, bitmap, pixelCopyListener, new Handler());
            } catch (Exception e) {
                screenCaptureListener.onScreenCaptured(null);
                Controller.getInstance().logError(
                        "Fail to get screen capture : " + e.toString(),
                        Log.getStackTraceString(e),
                        ErrorLevel.ErrorLevelError);

                e.printStackTrace();
            }
        } else {
            screenCaptureListener.onScreenCaptured(null);
        }
    }
}
