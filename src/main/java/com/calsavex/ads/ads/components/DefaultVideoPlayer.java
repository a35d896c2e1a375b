/*
 * Wraps a Media3 ExoPlayer as a VideoPlayer. prepareMediaPlayer builds the player, loads the URI
 * and reports readiness or failure once through a listener that removes itself, while a second
 * listener passes known video sizes to adjustVideoSize. When the surface is created, the surface
 * is attached, the session is started (adding a completion and error listener only once) and
 * playback resumes. Playback controls check the player's state first, and stop releases the player
 * and sets it to null, so later calls that check for null do nothing. The isPrepared, isStarted
 * and timer state comes from the base class.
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

public class DefaultVideoPlayer extends VideoPlayer {

    /**
     * Null until prepareMediaPlayer runs and again after stop; methods that check for null skip
     * their work in those periods.
     */
    private ExoPlayer player;
    /**
     * initialWidth and initialHeight are returned by getVideoWidth and getVideoHeight while the
     * player still reports a size of 0.
     */
    private final int initialWidth;
    private final int initialHeight;

    public DefaultVideoPlayer(double duration, boolean isInitiallyMuted, int width, int height) {
        super(duration, isInitiallyMuted);
        initialWidth = width;
        initialHeight = height;
    }

    @Override
    public void prepareMediaPlayer(Context context, Uri mediaSrc, OnMediaPlayerPreparedListener listener) {
        // Each call builds a fresh ExoPlayer and overwrites the field.
        player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(mediaSrc));
        // With repeat off, playback reaches STATE_ENDED after one pass, which the session listener
        // turns into onPlayerComplete.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);

        // One-shot listener: it removes itself after the first READY or error, so later
        // buffering-to-ready transitions don't fire the prepared callback again. isPrepared is set
        // before notifying, so the callback already sees isReadyToPlay as true.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    isPrepared = true;
                    listener.onMediaPlayerPrepared();
                    if (player != null) {
                        player.removeListener(this);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                listener.onMediaPlayerPreparedError(new DIOError(DioErrorCode.ErrorPlayingMedia, error));
                if (player != null) {
                    player.removeListener(this);
                }
            }
        });

        // Kept for the player's lifetime; zero sizes mean the size is not yet known and are
        // ignored rather than passed to adjustVideoSize.
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                if (width == 0 || height == 0) {
                    return;
                }
                adjustVideoSize(width, height);
            }
        });
        // Loading is asynchronous; the result arrives only through the listeners above.
        player.prepare();
    }

    @Override
    protected void startVideoSession() {
        super.startVideoSession();
        // The isStarted guard adds this listener only once, even if the surface is recreated and
        // onSurfaceCreated runs again. Errors from here go to every registered OnErrorListener,
        // not to the preparation listener.
        if (!isStarted) {
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        onPlayerComplete();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    for (OnErrorListener errorListener : onErrorListeners) {
                        errorListener.onError(new DIOError(DioErrorCode.ErrorPlayingMedia, error));
                    }
                }
            });
        }

        isStarted = true;
    }

    @Override
    public void onSurfaceCreated(@NonNull SurfaceHolder holder) {
        // The surface is attached before resume so frames have a target when play starts.
        player.setVideoSurfaceHolder(holder);
        startVideoSession();
        resume();
    }

    @Override
    public double getMediaDuration() {
        // getDuration gives C.TIME_UNSET until the length is known; milliseconds become seconds,
        // so 15500 gives 15.5. Otherwise the constructor's duration is used.
        if (player != null && player.getCurrentMediaItem() != null
                && player.getDuration() != C.TIME_UNSET) {
            return player.getDuration() / 1000.0;
        }
        return duration;
    }

    @Override
    public boolean isPlaying() {
        if (player != null && player.isPlaying()) {
            return true;
        }
        return false;
    }

    @Override
    public void pause() {
        if (timer != null) {
            timer.pause();
        }
        // The timer is paused in every case, but the "pause" event is signalled only when playback
        // was actually running, so repeated calls emit it once.
        if (isPlaying()) {
            try {
                player.pause();
                signalEvent("pause");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot pause player");
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (player != null) {
            try {
                player.release();
                player = null;
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot stop player");
            }
        }
    }

    @Override
    public void resume() {
        // Play is skipped while buffering or already playing; the timer resumes and "resume" is
        // signalled only when play is actually called.
        if (
                player != null &&
                !player.isPlaying() &&
                player.getPlaybackState() != Player.STATE_BUFFERING
        ) {
            if (timer != null) timer.resume();
            try {
                player.play();
                signalEvent("resume");
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot resume player");
            }
        }
    }

    @Override
    public void reStart() {
        // Seeks to the start and plays without signalling an event or touching the timer.
        if (!isPlaying()) {
            try {
                player.seekTo(0);
                player.play();
            } catch (Exception e) {
                Log.i("DIO_SDK", "Cannot restart player");
            }
        }
    }

    @Override
    public void enableSound(boolean shouldEnable, boolean isExplicitByUser) {
        // Does nothing before a media item is loaded or after stop.
        if (player == null || player.getCurrentMediaItem() == null) return;
        // An unmute request while unmuting is locked is stored as pending and leaves the volume
        // unchanged; mute requests always go through.
        if (shouldEnable && videoBehaviorController.isUnmuteLocked()) {
            // Unmuting is locked for now; remember the request instead
            videoBehaviorController.setPendingUnmute(true);
            return;
        }
        try {
            // Volume is either full (1.0) or silent (0.0). The base state is updated only after
            // the volume is set, so an IllegalStateException leaves both unchanged.
            player.setVolume(shouldEnable ? 1.0f : 0.0f);
            super.enableSound(shouldEnable, isExplicitByUser);
        } catch (IllegalStateException ignored) { }
    }

    @Override
    public int getCurrentPosition() {
        // ExoPlayer's millisecond position is a long, narrowed here to int.
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        int width = player.getVideoSize().width;
        if (width == 0) {
            return initialWidth;
        }
        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = player.getVideoSize().height;
        if (height == 0) {
            return initialHeight;
        }
        return height;
    }

    @Override
    protected boolean isReadyToPlay() {
        // After stop the player is null, so this returns false even though isPrepared stays true.
        if (player != null && isPrepared) {
            return true;
        }
        return false;
    }
}
