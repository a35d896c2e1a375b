/*
 * Plays an audio ad through an AudioPlayer instead of drawing it on screen. The constructor reads
 * the primer-message flag from the placement. preload checks the media data, creates the player,
 * and wires the player's start, completion and error events to eventListener. It then downloads
 * the media file with FileLoader and gives the local URI to the player. play, pause, setOutput and
 * close do nothing until preload has created the player, and getCompanionAd can expose the end
 * card as a 300x250 companion view.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.components.AudioPlayer;
import com.calsavex.ads.ads.components.BaseMediaPlayer;
import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.placements.InRingPlacement;
import com.calsavex.ads.tools.FileLoader;

import org.json.JSONObject;

public class InRing extends MediaAd {

    protected AudioPlayer player;

    /**
     * Passed to the AudioPlayer created in preload; it comes from the placement, or is true when
     * the placement lookup throws DioSdkException.
     */
    private boolean primerMessage;

    public static AdUnit factory(JSONObject data){
        return new InRing(data);
    }

    public InRing(JSONObject adData) {
        super(adData);
        adUnitType = AdUnitType.INRING;

        try {
            InRingPlacement ringPlacement = (InRingPlacement) Controller.getInstance()
                    .getPlacement(placementId);
            primerMessage = ringPlacement.getPrimerMessage();
        } catch (DioSdkException e) {
            // If the placement cannot be retrieved, the primer message stays enabled.
            primerMessage = true;
        }
    }

    /**
     * Resumes rather than starts playback; it is a no-op until preload has assigned player.
     */
    public void play() {
        if (player != null) {
            player.resume();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Nullable
    public View getCompanionAd() {

        if (!isEndCardAvailable()) {
            return null;
        }

        // Only a 300x250 end card can serve as a companion. For example, a 320x50 end card returns
        // null here even though an end card is available.
        if (endCard.getWidth() != 300 || endCard.getHeight() != 250)
            return null;

        View companion = endCard.getView();
        ViewGroup.LayoutParams lParams = companion.getLayoutParams();
        // The end card size is in dp, so it is converted to pixels for the view's layout params on
        // the current screen density.
        lParams.width = dpToPx(endCard.getWidth());
        lParams.height = dpToPx(endCard.getHeight());

        companion.setLayoutParams(lParams);

        // A click on the companion pauses the audio, fires the click-tracking beacon, and then
        // redirects to the clicked URI, in that order.
        endCard.setEndcardClickListener((URI) -> {
            this.pause();
            callBeacon(dioClickTrackingBeacon());
            redirect(URI);
        });

        return companion;
    }

    @Override
    public void close() {
        super.close();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public int getWidth() {
        // The unit has no on-screen view of its own, so both dimensions are reported as zero.
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    protected void callImpBeacons() {
        // Impression beacons are fired by the player, so this depends on preload having already
        // created it.
        this.player.impressed();
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public void render(Context context) throws DioSdkInternalException {
        // Always throws, because this unit is played through the player rather than rendered into
        // a layout.
        throw new DioSdkInternalException(
                "InRing ad unit is not supposed to be rendered",
                ErrorLevel.ErrorLevelError
        );
    }

    @Override
    protected void getScreenCapture(ScreenCaptureListener screenCaptureListener) {

    }

    @Override
    public void preload() {
        // Invalid media data ends preload before any player exists and reports a loading error
        // instead.
        if (!mediaData.isValid()) {
            broadcastPreloadError(new DIOError(
                    DioErrorCode.ErrorLoading,
                    new Error("Invalid media data")
            ));
            return;
        }
        // The player must exist before the download starts, because the loader's success callback
        // prepares this same instance.
        player = new AudioPlayer(this.mediaDuration, primerMessage);
        player.setEvents(this.trackingEvents);
        player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                if (eventListener != null) {
                    eventListener.onAdCompleted(InRing.this);
                }
            }
        });

        player.addOnStartListener(new BaseMediaPlayer.OnStartListener() {
            @Override
            public void onStart() {
                // Playback start is what counts as the impression for this unit.
                markImpressed();
                if (eventListener != null) {
                    eventListener.onAdStarted(InRing.this);
                }
            }
        });

        player.addOnErrorListener(new BaseMediaPlayer.OnErrorListener() {
            @Override
            public void onError(DIOError error) {
                Controller.getInstance().logError("Audio player error",
                        Log.getStackTraceString(error), ErrorLevel.ErrorLevelError);
                if (eventListener != null) {
                    eventListener.onFailedToShow(InRing.this, error);

                    // After the first error reaches a listener, this callback detaches itself, so
                    // later player errors are not reported to eventListener.
                    if (player != null) {
                        player.removeOnErrorListener(this);
                    }
                }
            }
        });

        // The media is downloaded first; the player is prepared only from the loaded local URI,
        // with the shared onMediaPlayerPreparedListener.
        FileLoader loader = new FileLoader(mediaData.getMediaUrl());

        loader.setListener(new FileLoader.OnLoadedListener() {
            @Override
            public void onLoaded() {
                player.prepareMediaPlayer(context.get(),
                        loader.getUri(),
                        onMediaPlayerPreparedListener);
            }

            @Override
            public void onLoadError() {
                broadcastPreloadError(new DIOError(
                        DioErrorCode.ErrorLoading,
                        new Error("Error preloading media")
                ));
            }
        });

        loader.exec();

        callMetricAdLoad();
    }

    @Override
    public void toggleSound(boolean mute) {

    }

    /**
     * Routes audio to the given output target; it is ignored if called before preload.
     */
    public void setOutput(AudioPlayer.OutputTarget target) {
        if (this.player != null) {
            this.player.useOutputTarget(target);
        }
    }

    public int getMediaDuration() {
        return this.mediaDuration;
    }
}
