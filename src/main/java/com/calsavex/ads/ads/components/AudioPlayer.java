/*
 * Plays ad audio through ExoPlayer and feeds the timer-driven tracking events of BaseMediaPlayer.
 * prepareMediaPlayer builds the player and queues an optional bundled primer clip before the ad
 * audio. On the first READY state it sums the window lengths into duration, then notifies the
 * caller. resume starts playback: it runs startAudioSession (timer, quartile handler, start event)
 * before play. Output routing is done through the audio usage attribute: voice communication by
 * default, media for Speaker. stop and release both release the player and null it, after which
 * most calls do nothing.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;

import com.calsavex.ads.R;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;

import java.util.ArrayList;

public class AudioPlayer extends BaseMediaPlayer {

    private ExoPlayer exoPlayer;
    /**
     * Starts as Earpiece, matching the voice-communication usage applied in prepareMediaPlayer.
     */
    private OutputTarget outputTarget = OutputTarget.Earpiece;
    public enum OutputTarget {
        Earpiece,
        Speaker,
        Bluetooth,
        Handset
    }

    /**
     * When true, a bundled clip is queued before the ad audio, and its length counts toward
     * duration.
     */
    private final boolean playPrimerMessage;

    public AudioPlayer(double duration, boolean playPrimerMessage) {
        super(duration);
        this.playPrimerMessage = playPrimerMessage;
    }

    private void applyAudioUsage(int usage) {
        // The second argument, false, means ExoPlayer does not manage audio focus.
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(usage)
                .build(), false);
    }

    @Override
    protected boolean isViewable() {
        // Audio has no visible surface, so any in-view beacon suffix reports 0.
        return false;
    }

    /**
     * Each call rebuilds the timer from the current duration and adds a fresh progress handler.
     * Repeated quartile and start beacons are still suppressed by signalEventOnce. The completion
     * listener is attached only while isStarted is still false.
     */
    protected void startAudioSession() {
        initTimer(this.getMediaDuration());
        this.timer.start();

        addProgressEventsHandler();
        notifyStarted();

        if (!isStarted) {
            // init complete handler only once
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // STATE_ENDED arrives after the whole queue, primer included, has finished.
                    if (playbackState == ExoPlayer.STATE_ENDED) {
                        onPlayerComplete();

                        if (exoPlayer != null) {
                            exoPlayer.removeListener(this);
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException exoError) {
                    // Iterates a copy so listeners can remove themselves during dispatch.
                    for (OnErrorListener l : new ArrayList<>(onErrorListeners)) {
                        l.onError(new DIOError(DioErrorCode.ErrorPlayingMedia, exoError));
                    }
                }
            });
        }
        this.isStarted = true;
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    @Override
    public void pause() {
        // Only pauses when playing. The Timer notices isPlaying is false on its next tick and
        // pauses itself.
        if (this.isPlaying()) {
            try {
                exoPlayer.pause();
                this.signalEvent("pause");
            } catch(Exception e) {
                Log.i("DIO_SDK", "Cannot pause player");
            }
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            try {
                exoPlayer.release();
                exoPlayer = null;
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot stop player");
            }
        }
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void resume() {
        if (exoPlayer != null && !exoPlayer.isPlaying()) {
            // Does nothing while buffering or after the end, so finished audio is not restarted.
            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING
                    || exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                return;
            }
            PlaybackException error = exoPlayer.getPlayerError();

            // A stored player error is reported to the error listeners instead of starting
            // playback.
            if (error != null) {
                for (OnErrorListener l : new ArrayList<>(onErrorListeners)) {
                    l.onError(new DIOError(DioErrorCode.ErrorPlayingMedia, exoPlayer.getPlayerError()));
                }
            } else {
                try {
                    // The session is set up before play, so the timer and start event exist when
                    // the audio begins.
                    startAudioSession();
                    exoPlayer.play();
                    this.signalEvent("resume");
                } catch (Exception e) {
                    Log.i("DIO_SDK", "Cannot resume player");
                }
            }
        }
    }

    @Override
    public void prepareMediaPlayer(Context context, Uri mediaSrc, OnMediaPlayerPreparedListener listener) {
        exoPlayer = new ExoPlayer.Builder(context).build();

        if (playPrimerMessage) {
            // Builds an android.resource URI from the package name and the raw resource id.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.placing_call));
            exoPlayer.addMediaItem(mediaItem);
        }

        exoPlayer.addMediaItem(MediaItem.fromUri(mediaSrc));
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Acts only on the first READY; the listener removes itself.
                if (playbackState == ExoPlayer.STATE_READY) {
                    if (exoPlayer != null) {
                        exoPlayer.removeListener(this);
                    } else {
                        return;
                    }
                    Timeline timeline = exoPlayer.getCurrentTimeline();
                    double effectiveDuration = 0;

                    // Sums every window's length in seconds. For example, a 3000 ms primer plus a
                    // 15000 ms ad gives 18.0. If the sum is not positive, the duration passed to
                    // the constructor is kept.
                    if (!timeline.isEmpty()) {
                        Timeline.Window window = new Timeline.Window();

                        for (int i = 0; i < timeline.getWindowCount(); i++) {
                            timeline.getWindow(i, window);
                            effectiveDuration += (double) window.getDurationMs() / 1000;
                        }
                    }

                    if (effectiveDuration > 0) {
                        duration = effectiveDuration;
                    }
                    listener.onMediaPlayerPrepared();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                listener.onMediaPlayerPreparedError(new DIOError(DioErrorCode.ErrorPlayingMedia, error));

                if (exoPlayer != null) {
                    exoPlayer.removeListener(this);
                }
            }
        });

        // The usage is set before prepare, so the first playback already uses voice-communication
        // routing.
        applyAudioUsage(C.USAGE_VOICE_COMMUNICATION);
        exoPlayer.prepare();
    }

    @Override
    public double getMediaDuration() {
        return this.duration;
    }

    @Override
    public int getCurrentPosition() {
        // Position in milliseconds, truncated to int.
        return (int) exoPlayer.getCurrentPosition();
    }

    public void useOutputTarget(OutputTarget target) {
        // Does nothing without a player or when the target is unchanged. Only Speaker maps to
        // media usage; Earpiece, Bluetooth and Handset all use voice communication.
        if (exoPlayer != null && target != this.outputTarget) {
            this.outputTarget = target;
            int newUsage = C.USAGE_VOICE_COMMUNICATION;

            switch (target) {
                case Speaker:
                    newUsage = C.USAGE_MEDIA;
                    break;
            }

            // While playing, it pauses, switches the usage, and resumes after 500 ms on a Handler
            // tied to the calling thread's looper. The player is re-checked because it may be
            // released during the delay.
            if (this.isPlaying()) {
                exoPlayer.pause();
                applyAudioUsage(newUsage);
                new Handler().postDelayed(() -> {
                    if (exoPlayer != null) {
                        exoPlayer.play();
                    }
                }, 500);
                return;
            }
            applyAudioUsage(newUsage);
            // When not playing, the player is stopped and prepared again so the pipeline picks up
            // the new attributes.
            exoPlayer.stop();
            exoPlayer.prepare();
        }
    }
}
