/*
 * Plays a video from a Uri through Media3's ExoPlayer behind the VideoPlayer contract.
 * prepareMediaPlayer builds the player, attaches a one-shot preparation listener and a size
 * listener, and starts asynchronous preparation. onSurfaceCreated attaches the surface and starts
 * the session, which on its first call adds a listener that reports the end of playback and later
 * errors, and then starts playback. Errors before the session starts reach the preparation
 * listener, and errors after it reach the registered error listeners. The constructor's width and
 * height stand in while ExoPlayer still reports a zero size.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;

public class StreamingVideoPlayer extends VideoPlayer {
    private ExoPlayer exoPlayer;

    /**
     * Fallback dimensions returned by getVideoWidth and getVideoHeight while ExoPlayer reports 0.
     */
    private final int initialWidth;
    private final int initialHeight;

    public StreamingVideoPlayer(double duration, boolean startMuted, int initialWidth, int initialHeight) {
        super(duration, startMuted);

        this.initialWidth = initialWidth;
        this.initialHeight = initialHeight;
    }

    @Override
    public void prepareMediaPlayer(Context ctxRef, Uri videoUrl, final OnMediaPlayerPreparedListener preparedListener) {
        exoPlayer = new ExoPlayer.Builder(ctxRef).build();
        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        exoPlayer.setMediaItem(mediaItem);
        // With repeat off, playback reaches STATE_ENDED, which the session listener turns into
        // onPlayerComplete.
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);


        // Removes itself after the first READY state or the first error, so a return to READY
        // after buffering does not notify the caller again.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    preparedListener.onMediaPlayerPrepared();
                    // Unlike the local player, isPrepared is set after the caller is notified, so
                    // isReadyToPlay is still false inside onMediaPlayerPrepared.
                    isPrepared = true;
                    // stop may already have released the player and cleared the field.
                    if (exoPlayer != null) {
                        exoPlayer.removeListener(this);
                    }
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                preparedListener.onMediaPlayerPreparedError(
                        new DIOError(DioErrorCode.ErrorPlayingMedia, error));

                if (exoPlayer != null) {
                    exoPlayer.removeListener(this);
                }
            }
        });

        // This listener is never removed; Media3 reports 0 by 0 while the size is unknown, and
        // those values are ignored.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                int height = videoSize.height;
                int width = videoSize.width;

                if (width != 0 && height != 0) {
                    adjustVideoSize(width, height);
                }
            }
        });
        // Preparation is asynchronous, and its outcome arrives only through the listener above.
        exoPlayer.prepare();
    }

    @Override
    protected void startVideoSession() {
        super.startVideoSession();
        // The guard keeps repeated calls from adding duplicate listeners; isStarted is set only
        // after the check.
        if (!isStarted) {
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Completion is reported once, after which the listener removes itself and
                    // errors stop being forwarded too.
                    if (playbackState == Player.STATE_ENDED) {
                        onPlayerComplete();
                        if (exoPlayer != null) {
                            exoPlayer.removeListener(this);
                        }
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    for (BaseMediaPlayer.OnErrorListener listener : onErrorListeners) {
                        listener.onError(new DIOError(DioErrorCode.ErrorPlayingMedia, error));
                    }
                }
            });
        }
        isStarted = true;
    }

    @Override
    public void onSurfaceCreated(@NonNull SurfaceHolder holder) {
        // Dereferences exoPlayer, so prepareMediaPlayer must have run first.
        exoPlayer.setVideoSurfaceHolder(holder);
        startVideoSession();

        resume();
    }


    @Override
    public double getMediaDuration() {
        double duration = this.duration;
        // The player's duration is used only once a media item is set and the duration is known.
        // Otherwise the configured duration is returned.
        if (exoPlayer != null && exoPlayer.getCurrentMediaItem() != null
                && exoPlayer.getDuration() != C.TIME_UNSET) {
            // ExoPlayer reports milliseconds, so 30000 becomes 30.0 seconds.
            duration = (double) exoPlayer.getDuration() / 1000.0;
        }

        return duration;
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (this.timer != null) {
            this.timer.pause();
        }
        if (isPlaying()) {
            try {
                exoPlayer.pause();

                signalEvent("pause");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot pause player");
            }
        }
    }


    @Override
    public void stop() {
        super.stop();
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
    public void resume() {
        // While buffering, nothing happens, not even a timer resume, and a released player is
        // skipped without an exception.
        if (exoPlayer != null && !exoPlayer.isPlaying() && exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
            if (this.timer != null) {
                this.timer.resume();
            }
            try {
                exoPlayer.play();

                signalEvent("resume");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot resume player");
            }
        }
    }

    @Override
    public void reStart() {
        if (!isPlaying()) {
            try {
                exoPlayer.seekTo(0L);
                exoPlayer.play();
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot restart player");
            }
        }
    }

    @Override
    public void enableSound(boolean enabled, boolean notifyPlayer) {
        try {
            if (exoPlayer != null && exoPlayer.getCurrentMediaItem() != null) {
                // Volume is applied only once a media item is set; otherwise the parent is not
                // told and the mute state is not passed on.
                exoPlayer.setVolume(enabled ? 1.0f : 0.0f);
                super.enableSound(enabled, notifyPlayer);
            }
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public int getCurrentPosition() {
        // The millisecond position is a long narrowed to int, which holds positions up to
        // 2147483647 ms, about 24.8 days.
        return (int)exoPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        int width = exoPlayer.getVideoSize().width;
        // Before the first frame is decoded, for example, the size is 0, so the constructor's
        // initialWidth is returned.
        if (width == 0) {
            return initialWidth;
        }

        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = exoPlayer.getVideoSize().height;
        if (height == 0) {
            return initialHeight;
        }

        return height;
    }

    @Override
    protected boolean isReadyToPlay() {
        // isPrepared becomes true only after the first READY state.
        return exoPlayer != null && isPrepared;
    }

}
