/*
 * Plays a video from a Uri through Android's MediaPlayer behind the VideoPlayer contract.
 * prepareMediaPlayer creates the player, wires its callbacks and starts asynchronous preparation,
 * and the prepared callback sets isPrepared and notifies the caller. When a surface exists,
 * onSurfaceCreated attaches it, marks the session started and starts playback, so
 * prepareMediaPlayer must run first. Errors go to the preparation listener until the session
 * starts and to the registered error listeners after that. stop releases the player and clears the
 * field, which isReadyToPlay and isPlaying then report as not ready and not playing.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;

import java.lang.ref.WeakReference;

public class LocalVideoPlayer extends VideoPlayer {
    /**
     * Null until prepareMediaPlayer runs and again after stop releases it.
     */
    private MediaPlayer mediaPlayer;

    protected LocalVideoPlayer(double duration, boolean startMuted) {
        super(duration, startMuted);
    }

    @Override
    public void prepareMediaPlayer(@NonNull Context ctxRef, Uri videoUrl, final OnMediaPlayerPreparedListener preparedListener) {
        // The context is kept only as a weak reference and read back for setDataSource below.
        ctx = new WeakReference<>(ctxRef);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // isPrepared is set before the caller is notified, so isReadyToPlay already returns true
        // inside onMediaPlayerPrepared.
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            preparedListener.onMediaPlayerPrepared();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and onPlayerComplete is not triggered by a failure.
        mediaPlayer.setOnErrorListener((mp, frameworkErr, implErr) -> {
            // For example, codes 1 and 5 give the message "Error: 1,5".
            final String errorStr = "Error: " + frameworkErr + "," + implErr;
            Log.e("DIO_SDK", errorStr);

            if (isStarted) {
                for (BaseMediaPlayer.OnErrorListener listener : onErrorListeners) {
                    listener.onError(new DIOError(DioErrorCode.ErrorPlayingMedia, new Error(errorStr)));
                }
            } else {
                preparedListener.onMediaPlayerPreparedError(new DIOError(DioErrorCode.ErrorPlayingMedia, new Error(errorStr)));
            }

            return true;
        });

        mediaPlayer.setOnCompletionListener((mp) -> {
            onPlayerComplete();
        });

        mediaPlayer.setOnVideoSizeChangedListener((mp, videoWidth, videoHeight) -> {
            adjustVideoSize(videoWidth, videoHeight);
        });

        // Any exception from setDataSource or prepareAsync is reported as a preparation error, and
        // the player is left unreleased.
        try {
            mediaPlayer.setDataSource(this.ctx.get(), videoUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            preparedListener.onMediaPlayerPreparedError(new DIOError(DioErrorCode.ErrorPlayingMedia, e));
        }
    }

    @Override
    public void onSurfaceCreated(@NonNull SurfaceHolder holder) {
        mediaPlayer.setSurface(holder.getSurface());
        // The session is marked started before resume, so any later playback error reaches the
        // error listeners instead of the preparation listener.
        startVideoSession();

        resume();
    }

    @Override
    protected void startVideoSession() {
        super.startVideoSession();
        isStarted = true;
    }

    @Override
    public double getMediaDuration() {
        double duration = this.duration;
        try {
            // MediaPlayer reports milliseconds, so 15500 becomes 15.5 seconds; if the call throws,
            // the configured duration is kept.
            duration = mediaPlayer.getDuration() / 1000.0;
        } catch (Exception e) {
            Log.i("DIO_SDK", "Cannot get video duration");
        }

        return duration;
    }

    @Override
    public boolean isPlaying() {
        // A missing player or a state exception both count as not playing, so pause and resume can
        // call this at any time.
        try {
            MediaPlayer mp = this.mediaPlayer;
            if (mp == null) {
                return false;
            }
            if (mp.isPlaying()) {
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    public void pause() {
        // The timer is paused even when the player is not playing, but the "pause" event is
        // signalled only when playback was actually paused.
        if (this.timer != null) {
            this.timer.pause();
        }
        if (isPlaying()) {
            try {
                mediaPlayer.pause();
                signalEvent("pause");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot pause player");
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mediaPlayer != null) {
            try {
                // The field is cleared only if release succeeds.
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot stop player");
            }
        }
    }

    @Override
    public void resume() {
        if (this.timer != null) {
            this.timer.resume();
        }
        // After stop the player is null, so start throws, the exception is caught and logged, and
        // no "resume" event is sent.
        if (!isPlaying()) {
            try {
                mediaPlayer.start();
                signalEvent("resume");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot resume player");
            }
        }
    }

    @Override
    public void reStart() {
        // Rewinds to the start only when not playing, and neither touches the timer nor signals an
        // event.
        if (!isPlaying()) {
            try {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot restart player");
            }
        }
    }

    @Override
    public void enableSound(boolean enabled, boolean notifyPlayer) {
        if (mediaPlayer != null) {
            try {
                if (enabled) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                }

                // The parent is told only after the volume change succeeds; a state exception
                // skips it, and a null player changes nothing.
                super.enableSound(enabled, notifyPlayer);
            } catch (IllegalStateException ignored) {}
        }
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return this.mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return this.mediaPlayer.getVideoHeight();
    }

    @Override
    protected boolean isReadyToPlay() {
        // Both a live player and a finished preparation are required.
        return mediaPlayer != null && isPrepared;
    }

}
