/*
 * Shared tracking and lifecycle for ad media players. Subclasses supply the playback; this class
 * fires beacon URLs by event name through signalEvent and suppresses repeats with signalEventOnce.
 * Quartile events come from an inner Timer that polls the player position every 20 ms. A subclass
 * normally calls initTimer, addProgressEventsHandler and notifyStarted when playback starts, and
 * onPlayerComplete at the end. stop clears the timer, listeners, events and the fired-once record.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseMediaPlayer {

    /**
     * In seconds; replaced by initTimer and by subclasses once the real length is known.
     */
    protected double duration;
    protected Timer timer;
    protected final ArrayList<OnCompletionListener> onCompletionListeners = new ArrayList<>();
    protected final ArrayList<OnStartListener> onStartListeners = new ArrayList<>();
    protected final ArrayList<OnErrorListener> onErrorListeners = new ArrayList<>();
    /**
     * Maps each event name to a list of URL strings; replaced as a whole by setEvents.
     */
    private HashMap events = new HashMap();
    /**
     * Event names already fired through signalEventOnce; cleared by stop so they can fire again.
     */
    protected final HashMap<String, Boolean> signaledOnce = new HashMap<>();
    protected boolean isStarted = false;

    public BaseMediaPlayer(double duration) {
        this.duration = duration;
    }

    public abstract boolean isPlaying();
    public abstract int getCurrentPosition();
    public abstract double getMediaDuration();
    protected abstract boolean isViewable();
    public abstract void release();
    public abstract void pause();
    public abstract void resume();

    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.onStartListeners.clear();
        this.onCompletionListeners.clear();
        this.onErrorListeners.clear();
        // Because setEvents stores the caller's map by reference, this empties that same map.
        this.events.clear();
        this.signaledOnce.clear();
    }

    public abstract void prepareMediaPlayer(Context context, Uri videoUri, OnMediaPlayerPreparedListener listener);

    /**
     * The start beacon fires only once, but start listeners are notified on every call.
     */
    protected void notifyStarted() {
        signalEventOnce("start");
        for (OnStartListener l : onStartListeners) {
            l.onStart();
        }
    }

    /**
     * Cancels the old timer and detaches its listeners so they stop firing. Seconds become
     * milliseconds, e.g. 12.5 becomes 12500.
     */
    protected void initTimer(double duration) {
        this.duration = duration;

        if (timer != null) {
            timer.cancel();
            timer.removeListeners();
        }
        this.timer = new Timer((long) (duration * 1000));
    }

    protected void addProgressEventsHandler() {
        // Quartile seconds use floor. For 10 s: first 2, midpoint 5, third 7. For 3 s:
        // first 0, midpoint 1, third 2.
        final int midpointSec = (int) Math.floor(this.duration / 2);
        final int firstQuartileSec = (int) Math.floor(this.duration / 4);
        final int thirdQuartileSec = (int) Math.floor(this.duration * 3 / 4);

        this.timer.addListener(new TimerListener() {
            @Override
            public void onTick(int sec) {
                if (sec == midpointSec) {
                    signalEventOnce("midpoint");
                }

                if (sec == firstQuartileSec) {
                    signalEventOnce("firstQuartile");
                }

                if (sec == thirdQuartileSec) {
                    signalEventOnce("thirdQuartile");
                }
            }

            @Override
            public void onFinish() {}
        });
    }

    protected void onPlayerComplete() {
        // Fires the complete beacon once, then notifies a copy of the completion listeners.
        signalEventOnce("complete");
        for (OnCompletionListener l : new ArrayList<>(onCompletionListeners)) {
            l.onComplete();
        }
    }

    /**
     * synchronized so two threads cannot both pass the check and fire the same event.
     */
    protected synchronized void signalEventOnce(String eventName) {
        if (!signaledOnce.containsKey(eventName)) {
            signaledOnce.put(eventName, true);
            signalEvent(eventName);
        }
    }

    /**
     * Fires every URL for the event, with no limit on repeats; an unknown name fires nothing. For
     * URLs containing Controller.uri whose event is in VideoEvents.IN_VIEW_EVENTS, it appends a
     * flag; for example "...?e=start" becomes "...?e=start&in_view=0" on a player that is not
     * viewable.
     */
    public void signalEvent(String eventName) {
        List urls;
        if ((urls = (List) events.get(eventName)) != null) {
            for (Object url : urls) {
                String staticUrl = (String) url;
                if (staticUrl.contains(Controller.uri) && VideoEvents.IN_VIEW_EVENTS.contains(eventName)) {
                    staticUrl += "&in_view=" + (this.isViewable() ? 1 : 0);
                }
                AdUnit.callBeacon(staticUrl);
            }
        }
    }

    public void impressed() {
        signalEventOnce("impressionEvent");
    }
    /**
     * Stored by reference, not copied.
     */
    public void setEvents(HashMap<String, ArrayList<String>> events) {
        this.events = events;
    }

    public void addOnCompleteListener(OnCompletionListener l) {
        this.onCompletionListeners.add(l);
    }

    public void removeOnCompleteListener(OnCompletionListener l) {
        this.onCompletionListeners.remove(l);
    }

    public void addOnStartListener(OnStartListener l) {
        this.onStartListeners.add(l);
    }

    public void addOnErrorListener(OnErrorListener l) {
        this.onErrorListeners.add(l);
    }

    public void removeOnErrorListener(OnErrorListener l) {
        this.onErrorListeners.remove(l);
    }

    /**
     * Tracks elapsed playback seconds by polling the player position rather than counting
     * wall-clock time, and passes each second to its TimerListeners.
     */
    public class Timer {
        ArrayList listeners = new ArrayList();
        long durationMs, remainingMs;
        final BaseMediaPlayer player = BaseMediaPlayer.this;
        private CountDownTimer countDownTimer;

        /**
         * Duration in milliseconds.
         */
        public Timer(long duration) {
            this.durationMs = duration;
            this.remainingMs = duration;
            createCountDownTimer();
        }

        public void cancel() {
            countDownTimer.cancel();
        }

        void createCountDownTimer() {
            // Counts down from remainingMs, ticking every 20 ms.
            countDownTimer = new CountDownTimer(remainingMs, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Cancels its own countdown when the player is not playing; the current tick
                    // still completes.
                    if (!player.isPlaying()) {
                        Timer.this.pause();
                    }
                    try {
                        // Remaining time comes from the player position, so it follows actual
                        // playback. If the position call throws, the countdown's own value is
                        // kept.
                        millisUntilFinished = durationMs - player.getCurrentPosition();
                    } catch (Exception e) { }
                    remainingMs = millisUntilFinished;

                    // For example, durationMs 10000 and position 5300 give 4700 remaining and
                    // elapsed floor(5.3) = 5, the midpoint for a 10 s clip.
                    int elapsedSeconds =  (int) Math.floor((durationMs - millisUntilFinished) / 1000.0);

                    for (Object l : listeners) {
                        ((TimerListener) l).onTick(elapsedSeconds);
                    }
                }

                @Override
                public void onFinish() {
                    for (Object l : listeners) {
                        ((TimerListener) l).onFinish();
                    }
                }
            };
        }

        public void addListener(TimerListener listener) {
            listeners.add(listener);
        }

        public void removeListeners() {
            listeners.clear();
        }

        public void start() {
            countDownTimer.start();
        }

        public void pause() {
            countDownTimer.cancel();
        }

        /**
         * A CountDownTimer cannot resume, so a new one is built from remainingMs and started.
         */
        public void resume() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            createCountDownTimer();
            this.start();
        }
    }

    public static abstract class TimerListener {
        public abstract void onTick(int second);
        public abstract void onFinish();
    }

    public static abstract class OnCompletionListener {
        public abstract void onComplete();
    }

    public static abstract class OnStartListener {
        public abstract void onStart();
    }

    /**
     * Receives the prepared or failed result of prepareMediaPlayer.
     */
    public static abstract class OnMediaPlayerPreparedListener {
        public abstract void onMediaPlayerPrepared();
        public abstract void onMediaPlayerPreparedError(DIOError error);
    }

    public static abstract class OnErrorListener {
        public abstract void onError(DIOError error);
    }
}
