/*
 * Chooses how a video player reacts when its visibility changes. factory picks a strategy from a
 * type constant: play/pause pauses a hidden player and resumes a visible one, while mute/unmute
 * silences a hidden player only at full volume and restores sound once it is visible again.
 * Callers pass each visibility change to handlePlayerState; the pending-unmute and unmute-lock
 * accessors hold state only in the mute/unmute variant.
 */
package com.calsavex.ads.ads.components;

public abstract class VideoBehaviorController {

    public static final int TYPE_PLAY_PAUSE = 0;
    public static final int TYPE_MUTE_UNMUTE = 1;

    /**
     * Last visibility passed to handlePlayerState, recorded even when the player is null.
     */
    protected boolean isVisible = false;

    /**
     * Factory method
     */
    public static VideoBehaviorController factory(int type) {
        // Any value other than TYPE_MUTE_UNMUTE, such as 5, falls through to play/pause.
        VideoBehaviorController controller;

        switch (type) {
            case TYPE_MUTE_UNMUTE: {
                controller = new MuteUnmuteController();
                break;
            }
            case TYPE_PLAY_PAUSE:
            default: {
                controller = new PlayPauseController();
                break;
            }
        }

        return controller;
    }

    /**
     * Get the controller type
     */
    public int getType() {
        // The type is derived from the runtime class rather than stored, so it always matches the
        // class factory built.
        if (this instanceof MuteUnmuteController) {
            return TYPE_MUTE_UNMUTE;
        } else {
            return TYPE_PLAY_PAUSE;
        }
    }

    /**
     * Handle player state for the controller with a given visibility status
     */
    public abstract void handlePlayerState(VideoPlayer player, boolean isVisible);

    public abstract boolean isPendingUnmute();

    public abstract void setPendingUnmute(boolean pendingUnmute);

    public abstract boolean isUnmuteLocked();

    public abstract void setUnmuteLocked(boolean isUnmuteLocked);

    public static class MuteUnmuteController extends VideoBehaviorController {

        protected boolean pendingUnmute = false;

        protected boolean isUnmuteLocked = false;

        public void handlePlayerState(VideoPlayer player, boolean isVisible) {
            this.isVisible = isVisible;

            if (player == null) {
                return;
            }

            // Example: a player at volume 1 that leaves the view is muted and marked pending; when
            // it returns, sound is re-enabled and the mark cleared.
            if (isVisible) {
                setUnmuteLocked(false);

                if (isPendingUnmute()) {
                    player.enableSound(true, true);
                    setPendingUnmute(false);
                }
            } else {
                setUnmuteLocked(true);

                // Only an exact full volume triggers muting; a player at 0.5 or already muted is
                // left as is and no pending unmute is recorded, so it is not unmuted later.
                if (player.getVolumeLevel() == 1f) {
                    player.enableSound(false, true);
                    setPendingUnmute(true);
                }
            }
        }

        public boolean isPendingUnmute() {
            return pendingUnmute;
        }

        public void setPendingUnmute(boolean pendingUnmute) {
            this.pendingUnmute = pendingUnmute;
        }

        public boolean isUnmuteLocked() {
            return isUnmuteLocked;
        }

        public void setUnmuteLocked(boolean isUnmuteLocked) {
            this.isUnmuteLocked = isUnmuteLocked;
        }
    }

    public static class PlayPauseController extends VideoBehaviorController {

        public void handlePlayerState(VideoPlayer player, boolean isVisible) {
            this.isVisible = isVisible;

            if (player == null) {
                return;
            }

            if (isVisible) {
                player.resume();
            } else {
                player.pause();
            }
        }

        /**
         * Play/pause keeps no sound state: these getters report false and the setters ignore their
         * argument.
         */
        public boolean isPendingUnmute() {
            return false;
        }

        public void setPendingUnmute(boolean isPendingUnmute) {
            // Do  nothing
        }

        public boolean isUnmuteLocked() {
            return false;
        }

        public void setUnmuteLocked(boolean isUnmuteLocked) {
            // Do  nothing
        }
    }
}
