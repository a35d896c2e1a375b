/*
 * Plays an in-feed video ad with a MediaPlayer drawn on a custom surface view, and lays an
 * optional skip label, remaining-time text and sound toggle over it in a RelativeLayout. Callers
 * construct it, set the option flags, call prepareVideoPlayer and then render; render reads the
 * flags, and its surface callback needs the MediaPlayer that prepareVideoPlayer creates. When the
 * surface is first created, startVideoSession builds a Timer that reads the player position every
 * 20 ms and hangs the skip, remaining-time, position and quartile listeners on it. Tracking events
 * go through signalEvent to the beacon URLs from setEvents and to the MediaEvents object, and
 * fireEventOnce keeps start, the quartiles, complete, skip and impression to one send per
 * instance.
 */
package com.calsavex.ads.ads.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.R;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class InfeedVideoPlayer {
    /**
     * Receives the outcome of prepareVideoPlayer: success comes from the MediaPlayer prepared
     * callback; failure comes from an IOException in setDataSource or from the player's error
     * callback, which can also fire later, during playback.
     */
    public static abstract class OnVideoPlayerPreparedListener {
        public abstract void onVideoPlayerPrepared();
        public abstract void onVideoPlayerPreparedError(DIOError reason);
    }

    /**
     * Starts as the constructor's value; startVideoSession replaces it with the player's own
     * duration when that can be read; it drives the timer length, the quartile seconds, the
     * progress bar and the remaining-time text.
     */
    private double durationSeconds;
    private Context context;
    private RelativeLayout view;
    private InfeedCustomVideoView videoView;
    private MediaPlayer mediaPlayer;
    /**
     * Last elapsed whole second seen while the player was actually playing, written by the
     * listener from addPositionTracking.
     */
    private int playbackPosition = 0;

    private boolean skippable = false;
    private boolean showTimer = false;
    private boolean showSoundControl = true;
    private boolean soundControlRightSide = false;
    private boolean largeSoundControls = false;
    /**
     * Elapsed whole seconds before the Skip button appears; a negative value stops
     * addSkipCountdown before it registers any listener, so the label gets no text and no click
     * action.
     */
    private int skipAfter = 0;
    private Timer timer;
    /**
     * Initialised to the inverse of defaultMute and applied to the player by render through
     * enableSound.
     */
    private boolean soundEnabled;
    private RelativeLayout soundControlLayout;
    private ImageView soundOffIcon;
    private ImageView soundOnIcon;
    private TextView skipView;
    private TextView timerView;
    /**
     * Event types already sent by fireEventOnce; it is never cleared, so each such type goes out
     * once per player instance.
     */
    private final HashMap firedEvents = new HashMap<>();
    private OnSoundToggleListener soundToggleListener;
    private MediaEvents omMediaEvents;
    /**
     * Maps an event type to its beacon URLs; signalEvent casts each value to ArrayList<String>, so
     * setEvents must supply lists of strings.
     */
    private HashMap eventBeacons = new HashMap<>();
    /**
     * Guards startVideoSession so that when the surface is destroyed and created again the player
     * only resumes, instead of building a new timer and registering every listener a second time.
     */
    private boolean sessionStarted = false;
    private final ArrayList<OnCompletionListener> completeListeners = new ArrayList<>();
    private final ArrayList<OnSkipListener> skipListeners = new ArrayList<>();
    private final ArrayList<OnClickListener> clickListeners = new ArrayList<>();
    private final ArrayList<OnErrorListener> errorListeners = new ArrayList<>();
    private final ArrayList<OnTimeoutListener> timeoutListeners = new ArrayList<>();
    private final ArrayList<OnStartListener> startListeners = new ArrayList<>();

    /**
     * The duration is in seconds and serves only until the player reports its real length.
     */
    public InfeedVideoPlayer(double duration, boolean defaultMute) {
        durationSeconds = duration;
        soundEnabled = !defaultMute;
    }


    /**
     * CountDownTimer cannot pause, so pause cancels it and resume builds a new one that runs for
     * the milliseconds still left. As an inner class it reads the enclosing mediaPlayer and
     * isPlaying.
     */
    public class Timer {
        long duration;
        CountDownTimer countDownTimer;
        ArrayList<TimerListener> listeners = new ArrayList<>();
        /**
         * Whole seconds already delivered as a new second; the list holds boxed Integers.
         */
        ArrayList reportedSeconds = new ArrayList();

        /**
         * Milliseconds left, refreshed on every tick from the player position; resume uses it as
         * the length of the new countdown.
         */
        long remaining;

        public Timer(long durationMs) {
            duration = durationMs;
            remaining = durationMs;
            createCountDownTimer();
        }

        public void cancel() {
            countDownTimer.cancel();
        }

        /**
         * Ticks every 20 ms, so each elapsed second is seen about fifty times unless playback
         * jumps.
         */
        void createCountDownTimer() {
            countDownTimer = new CountDownTimer(remaining, 20) {
                @Override
                public void onTick(long left) {
                    // This pause() resolves to Timer.pause, so it only cancels the countdown; the
                    // tick still runs to the end, and counting restarts only when the enclosing
                    // player's resume calls Timer.resume.
                    if (!isPlaying()) {
                        pause();
                    }
                    int currentPosition;
                    try {
                        // The player position, not wall-clock time, sets the elapsed value.
                        // Example: duration 30000 and position 12345 give left 17655 and second
                        // 12. If the call throws, the countdown's own left is kept and the
                        // position is derived from it.
                        currentPosition = mediaPlayer.getCurrentPosition();
                        left = duration - currentPosition;
                    } catch (Exception e) {
                        currentPosition = (int) (duration - left);
                    }
                    remaining = left;
                    // Long division already truncates; 12345 / 1000 is 12, so floor changes
                    // nothing.
                    int currentPositionSecond = (int) Math.floor((duration - left) / 1000);
                    // Listeners receive the elapsed whole second on every tick and once more when
                    // a new second is reached
                    for (TimerListener listener : listeners) {
                        listener.onTick(currentPositionSecond);
                    }
                    if (!reportedSeconds.contains(currentPositionSecond)) {
                        reportedSeconds.add(currentPositionSecond);
                        for (TimerListener listener : listeners) {
                            listener.onTick(currentPositionSecond);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Runs when the countdown's own length has elapsed, which is separate from the
                    // player's completion callback in prepareVideoPlayer.
                    for (TimerListener listener : listeners) {
                        listener.onFinish();
                    }
                }
            };
        }

        public void addListener(TimerListener listener) {
            listeners.add(listener);
        }

        public void removeListener(TimerListener listener) {
            listeners.remove(listener);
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
         * Cancelling first keeps two countdowns from running at once; the new one lasts for
         * remaining as set by the last tick.
         */
        public void resume() {
            countDownTimer.cancel();
            createCountDownTimer();
            start();
        }
    }

    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * The old timer is cancelled and its listeners cleared so stale ticks drive nothing; the new
     * timer is created but not started. Example: 15.5 s gives a 15500 ms timer.
     */
    private void resetTimer(double durationSeconds) {
        this.durationSeconds = durationSeconds;
        if (timer != null) {
            timer.cancel();
            timer.removeListeners();
        }
        timer = new Timer((long) (durationSeconds * 1000));
    }

    /**
     * Places the skip label at the top left; its text and its real click action come later from
     * addSkipCountdown and showSkipButton.
     */
    private void addSkipView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int padding = dpToPx(8);

        skipView = new TextView(context);
        skipView.setTextColor(Color.parseColor("#555555"));
        skipView.setShadowLayer(1, 2, 2, Color.parseColor("#EEEEEE"));
        skipView.setLayoutParams(params);
        skipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        skipView.setPadding(padding, padding, 0, 0);
        view.addView(skipView);
    }

    /**
     * Bottom-right label on a light gray fill at alpha 50 of 255; registerProgressTimerHandler
     * sets its text.
     */
    private void addTimerView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int marginSide = dpToPx(8);

        timerView = new TextView(context);
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        timerView.setTextColor(Color.WHITE);
        timerView.setBackgroundColor(Color.parseColor("#D8D8D8"));
        timerView.getBackground().setAlpha(50);
        timerView.setPadding(marginSide, 0, marginSide, 0);
        timerView.setLayoutParams(params);

        view.addView(timerView);
    }

    /**
     * Synchronized so the check and the put happen together and two threads cannot both send the
     * same type.
     */
    private synchronized void fireEventOnce(String type) {
        if (!firedEvents.containsKey(type)) {
            firedEvents.put(type, true);
            signalEvent(type);
        }
    }

    /**
     * Creates a new player, wires its callbacks and starts asynchronous preparation; the result
     * reaches the listener later through those callbacks, or at once if setDataSource throws
     * IOException.
     */
    public void prepareVideoPlayer(final Context context, Uri videoUrl, final OnVideoPlayerPreparedListener listener) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                listener.onVideoPlayerPrepared();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true tells MediaPlayer the error was handled, so its completion
                // callback is not called as well, and the complete event is not sent.
                String errorMsg = "Error: " + what + "," + extra;
                Log.e("DIO_SDK", errorMsg);
                listener.onVideoPlayerPreparedError(new DIOError(DioErrorCode.ErrorLoading, new Error(errorMsg)));
                for (OnErrorListener errorListener : errorListeners) {
                    errorListener.onError(what, extra, videoUrl.toString());
                }

                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The complete event goes out at most once; the remaining-time label is hidden
                // because the countdown may not have finished.
                fireEventOnce("complete");

                for (OnCompletionListener completeListener : completeListeners) {
                    completeListener.onComplete();
                }

                if (timerView != null) {
                    timerView.setVisibility(View.GONE);
                }
            }
        });


        try {
            mediaPlayer.setDataSource(this.context, videoUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            listener.onVideoPlayerPreparedError(new DIOError(DioErrorCode.ErrorLoading, e));
        }
    }

    @SuppressLint("ResourceType")
    public void render(Context context_) {
        context = context_;
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        view = new RelativeLayout(context);
        view.setId(R.string.dioAdContainerLayout);
        view.setLayoutParams(rlParams);
        videoView = new InfeedCustomVideoView(context);
        videoView.setId(R.string.dioVideoView);
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Attaches the surface, starts the session only the first time, then resume starts
                // both the player and a fresh countdown.
                mediaPlayer.setSurface(holder.getSurface());
                startVideoSession();
                resume();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player cannot draw without a surface, so playback and timer stop here until
                // surfaceCreated resumes them.
                pause();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);
        view.addView(videoView);

        if (skippable) {
            addSkipView();
        }
        if (showTimer) {
            addTimerView();
        }
        if (showSoundControl) {
            addSoundControls();
        }
        // Applies the initial mute state without calling the sound toggle listener; if no player
        // exists yet, enableSound changes nothing.
        enableSound(soundEnabled, false);
    }

    public void startVideoSession() {
        if (sessionStarted) return;
        sessionStarted = true;

        double correctDuration = this.durationSeconds;
        try {
            // getDuration is in milliseconds, so 30500 becomes 30.5 s; if it throws, the
            // constructor's duration stays.
            correctDuration = mediaPlayer.getDuration() / (double) 1000;
        } catch (Exception e) {
            Log.i("DIO_SDK", "Cannot get video duration");
        }
        // The timer must exist before the add and register methods below attach listeners to it,
        // and resetTimer also stores the duration that addQuartileTracking reads.
        resetTimer(correctDuration);
        timer.start();

        if (skippable) {
            // Needs the skipView that render creates when skippable is true, so the flag must not
            // change between render and the first surface.
            addSkipCountdown();
        }

        if (showTimer) {
            registerProgressTimerHandler();
        }

        addPositionTracking();
        attachTouchListener();
        addQuartileTracking();
        fireEventOnce("start");
        for (OnStartListener listener: startListeners) {
            listener.onStart();
        }
    }

    /**
     * The pause event goes out only when the player was actually playing, so repeated calls send
     * it once.
     */
    public void pause() {
        if (timer != null) {
            timer.pause();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            signalEvent("pause");
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                Log.i("DIO_SDK", "Cannot pause player");
            }
        }
    }

    /**
     * After this, isPlaying is false and pause and resume skip the player; registered listeners
     * stay in place.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                Log.i("DIO_SDK", "Cannot stop player");
            }
        }
    }

    /**
     * The resume event goes out only when the player was not already playing.
     */
    public void resume() {
        if (timer != null) {
            timer.resume();
        }
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            signalEvent("resume");
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.i("DIO_SDK", "Cannot resume player");
            }
        }
    }

    public RelativeLayout getView() {
        return view;
    }

    public InfeedCustomVideoView getVideoView() {
        return videoView;
    }

    public void setBackground(ColorDrawable colorDrawable) {
        if (videoView != null) {
            videoView.setBackground(colorDrawable);
        }
    }

    @SuppressLint("ResourceType")
    public void showProgressBar() {
        final ProgressBar progressBar = new ProgressBar(
                context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(R.string.videoProgressBar);
        progressBar.setBackgroundColor(Color.TRANSPARENT);

        // Lollipop and later tint the progress; older versions filter the indeterminate drawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
        layoutParams.height = dpToPx(3);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setMax((int) (durationSeconds * 1000));
        view.addView(progressBar);

        ObjectAnimator animation = ObjectAnimator.ofInt(
                progressBar, "progress", mediaPlayer.getCurrentPosition(),
                (int) (durationSeconds * 1000));
        animation.setDuration((long) (durationSeconds * 1000 - mediaPlayer.getCurrentPosition()));
        animation.start();
    }

    public void setEvents(HashMap<String, ArrayList<String>> events) {
        // Replaces the whole map; keys must match the type strings passed to signalEvent, such as
        // start, midpoint or click.
        eventBeacons = events;
    }

    public void impressed() {
        fireEventOnce("impressionEvent");
    }

    /**
     * From here on skippable means the Skip button is showing, so it starts false and the label
     * has no click action until the threshold. Example: with skipAfter 5, seconds 0 to 4 show
     * Skippable in 5 down to 1 seconds, and second 5 shows Skip; skipAfter 0 shows Skip on the
     * first tick.
     */
    private void addSkipCountdown() {
        skippable = false;

        skipView.setOnClickListener(null);

        if (skipAfter < 0) {
            return;
        }

        timer.addListener(new TimerListener() {
            @Override
            public void onTick(int currentRemaining) {
                if (currentRemaining < skipAfter) {
                    // Once Skip is showing, later ticks leave its text and click action as they
                    // are.
                    if (skippable) {
                        return;
                    }
                    int remain = skipAfter - currentRemaining;
                    String skipText = "Skippable in " + remain + " seconds";
                    skipView.setText(skipText);
                } else {
                    showSkipButton();
                }
            }

            public void onFinish() {
            }
        });
    }

    private void showSkipButton() {
        // Every tick at or past the threshold calls this, so the guard sets the text and listener
        // only once.
        if (!skippable) {
            skippable = true;
            String skipText = "Skip";
            skipView.setText(skipText);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fireEventOnce("skip");
                    for (OnSkipListener listener : skipListeners) {
                        listener.onSkip();
                    }
                }
            });
        }
    }

    /**
     * Not deduplicated: each call requests every beacon URL listed for the type. The MediaEvents
     * object gets the duration and a volume of 0 or 1.
     */
    public void signalEvent(String type) {
        Log.d("DIO_SDK", "Emiting video event " + type);
        if (eventBeacons.containsKey(type)) {
            ArrayList<String> beaconUrls = (ArrayList<String>) eventBeacons.get(type);
            for (String beaconUrl : beaconUrls) {
                Log.d("DIO_SDK", "Video event " + type + " emitted. Calling beacon url " + beaconUrl);
                AdUnit.callBeacon(beaconUrl);
            }
        }

        if (omMediaEvents != null) {
            OmController.getInstance().callVideoEvent(omMediaEvents, type, (float) durationSeconds, getVolumeLevel());
        }
    }

    private int dpToPx(int dp) {
        // Truncates toward zero and needs context, which prepareVideoPlayer or render sets.
        // Example: density 2.625 turns 8 dp into 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public float getVolumeLevel() {
        return soundEnabled ? 1 : 0;
    }

    /**
     * Does nothing when no player exists; an IllegalStateException from the player is caught and
     * dropped.
     */
    public void enableSound(boolean turnOn, boolean shouldNotify) {
        try {
            MediaPlayer mediaPlayer = this.mediaPlayer;

            if (mediaPlayer != null) {
                if (turnOn) {
                    mediaPlayer.setVolume(1, 1);
                } else {
                    mediaPlayer.setVolume(0, 0);
                }
                videoView.changeAudioFocus(soundEnabled);
                soundEnabled = turnOn;
                if (showSoundControl) {
                    updateSoundIcon();
                }
                signalEvent(turnOn ? "unmute" : "mute");
                // Icon taps pass true; the initial state applied in render passes false, so only
                // user toggles reach the listener.
                if (shouldNotify) {
                    OnSoundToggleListener listener = soundToggleListener;
                    if (listener != null) {
                        listener.onSoundToggle(turnOn);
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * The icons come from classpath resources, not Android resources. If either one is missing,
     * both streams are closed and the container is never added to the view, while updateSoundIcon
     * still toggles the detached ImageViews. The large variant is 46 dp at the top with 10 dp and
     * 50 dp margins, the small one is 36 dp at the bottom.
     */
    private void addSoundControls() {

        InputStream inputStreamOn = getClass().getResourceAsStream("/images/ic_sound_on.png");
        InputStream inputStreamOff = getClass().getResourceAsStream("/images/ic_sound_off.png");

        soundOffIcon = new ImageView(context);
        soundOnIcon = new ImageView(context);
        soundControlLayout = new RelativeLayout(context);
        soundControlLayout.setId(R.string.soundControll);

        RelativeLayout.LayoutParams params;

        int padding = dpToPx(8);

        if (largeSoundControls) {
            int side = dpToPx(46);
            params = new RelativeLayout.LayoutParams(side, side);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(dpToPx(10), dpToPx(50), 0, 0);
        } else {
            int side = dpToPx(36);
            params = new RelativeLayout.LayoutParams(side, side);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }


        // API 17 and later use start and end so that the side follows the layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(soundControlRightSide ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        } else {
            params.addRule(soundControlRightSide ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        }

        soundControlLayout.setLayoutParams(params);

        if (inputStreamOn == null || inputStreamOff == null) {
            closeStream(inputStreamOn);
            closeStream(inputStreamOff);
            return;
        }
        Bitmap onBitmap = BitmapFactory.decodeStream(inputStreamOn);
        Bitmap offBitmap = BitmapFactory.decodeStream(inputStreamOff);
        closeStream(inputStreamOn);
        closeStream(inputStreamOff);

        soundOnIcon.setImageBitmap(onBitmap);
        soundOffIcon.setImageBitmap(offBitmap);

        Drawable roundShape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#111111"), Color.parseColor("#444444")});
        // Both icons share one drawable instance, so its alpha of 90 and oval shape apply to both.
        Drawable background = roundShape;
        ((GradientDrawable) background).setShape(GradientDrawable.OVAL);
        ((GradientDrawable) background).setGradientCenter(20, 10);
        background.setAlpha(90);

        soundOnIcon.setBackground(background);
        soundOffIcon.setBackground(background);
        int imagePadding = dpToPx(4);

        if (largeSoundControls) {
            imagePadding = dpToPx(8);
        }

        soundOffIcon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        soundOnIcon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        soundControlLayout.setPadding(padding, 0, 0, padding);
        // Both icons sit in the same place; updateSoundIcon shows one and hides the other, so a
        // tap on the visible one flips the state.
        soundControlLayout.addView(soundOffIcon);
        soundControlLayout.addView(soundOnIcon);

        soundOnIcon.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        soundOffIcon.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(48), dpToPx(48)));

        soundOffIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSound(true, true);
            }
        });

        soundOnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSound(false, true);
            }

        });

        view.addView(soundControlLayout);
    }

    private void closeStream(InputStream stream) {
        // Shared by the missing-icon path, which may hold one null and one open stream.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.i("DIO_SDK", "Cannot close stream");
        }
    }

    private void updateSoundIcon() {
        // Without controls the icons were never created, so this guard avoids touching null views.
        if (!showSoundControl) {
            return;
        }
        if (soundEnabled) {
            soundOffIcon.setVisibility(View.GONE);
            soundOnIcon.setVisibility(View.VISIBLE);
        } else {
            soundOffIcon.setVisibility(View.VISIBLE);
            soundOnIcon.setVisibility(View.GONE);
        }
    }

    public static abstract class OnStartListener {
        public abstract void onStart();
    }

    public static abstract class OnSoundToggleListener {
        public abstract void onSoundToggle(boolean soundEnabled);
    }

    public static abstract class OnCompletionListener {
        public abstract void onComplete();
    }

    public static abstract class OnSkipListener {
        public abstract void onSkip();
    }

    public static abstract class OnClickListener {
        public abstract void onClick();
    }

    public static abstract class OnErrorListener {
        public abstract void onError(int what, int extra, String errorMsg);
    }

    public static abstract class OnTimeoutListener {
        public abstract void onTimeout();
    }

    /**
     * A tap counts only when the finger lifts within 100 ms of touching: 80 ms notifies, 150 ms
     * does not. Consuming ACTION_DOWN keeps the rest of the gesture on this view; other actions
     * return false.
     */
    private void attachTouchListener() {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            long startTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = System.currentTimeMillis() - startTime;
                        if (clickDuration < 100) {
                            notifyClick();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Not deduplicated, so every qualifying tap sends the click event and calls every click
     * listener.
     */
    private void notifyClick() {
        signalEvent("click");
        for (OnClickListener listener: clickListeners) {
            listener.onClick();
        }
    }

    private void addPositionTracking() {
        // Records the second only while playing, so a stalled player leaves the last playing
        // position in place.
        timer.addListener(new TimerListener() {
            @Override
            public void onTick(int currentPosition) {
                if (isPlaying()) {
                    playbackPosition = currentPosition;
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Needs timerView from render with showTimer set, and a timer from startVideoSession. The
     * remaining value is cast to int: 30.5 s at second 12 gives 18.5, shown as 18.
     */
    public void registerProgressTimerHandler() {
        timer.addListener(new TimerListener() {
            @Override
            public void onTick(int currentPosition) {
                int remain = (int) (durationSeconds - currentPosition);
                String timerText = "Video will end in " + remain + " seconds";
                timerView.setText(timerText);
            }

            @Override
            public void onFinish() {
                // Once the countdown has run out, the label is emptied and removed from the
                // container.
                timerView.setText("");
                ((ViewGroup) view).removeView(timerView);
            }
        });
    }

    public void setSkippable(boolean skippable) {
        // Read by render and startVideoSession, so it must be set before render to take effect.
        this.skippable = skippable;
    }

    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public void setShowSoundControl(boolean showSoundControl) {
        this.showSoundControl = showSoundControl;
    }

    public void setSoundControlRightSide(boolean soundControlRightSide) {
        this.soundControlRightSide = soundControlRightSide;
    }

    public void setLargeSoundControls(boolean largeSoundControls) {
        this.largeSoundControls = largeSoundControls;
    }

    public void setSkipAfter(int skipAfter) {
        // Read when the session starts; a negative value turns off the skip countdown.
        this.skipAfter = skipAfter;
    }

    public void setOnSoundToggleListener(OnSoundToggleListener listener) {
        soundToggleListener = listener;
    }

    private void addQuartileTracking() {
        // These are whole seconds, rounded down. Example: 30 s gives firstQuartile 7, midpoint 15
        // and thirdQuartile 22.
        final int midpoint = (int) Math.floor(durationSeconds / 2);
        final int firstQuartile = (int) Math.floor(durationSeconds / 4);
        final int thirdQuartile = (int) Math.floor(durationSeconds * 3 / 4);
        timer.addListener(new TimerListener() {
            @Override
            public void onTick(int currentTime) {
                if (currentTime == 1) {
                    // Removes any color set through setBackground once the first whole second of
                    // playback is reached.
                    setBackground(null);
                }
                if (currentTime == midpoint) {
                    fireEventOnce("midpoint");
                }
                if (currentTime == firstQuartile) {
                    fireEventOnce("firstQuartile");
                }
                if (currentTime == thirdQuartile) {
                    fireEventOnce("thirdQuartile");
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public void addOnCompleteListener(OnCompletionListener listener) {
        // Duplicates are allowed, so a listener added twice is called twice; removal takes out the
        // first match.
        completeListeners.add(listener);
    }

    public void removeOnCompleteListener(OnCompletionListener listener) {
        completeListeners.remove(listener);
    }

    public void setOmMediaEvents(MediaEvents adEvents) {
        omMediaEvents = adEvents;
    }

    public void addOnSkipListener(OnSkipListener listener) {
        skipListeners.add(listener);
    }

    public void addOnClickListener(OnClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addOnTimeoutListener(OnTimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    public void addOnStartListener(OnStartListener listener) {
        startListeners.add(listener);
    }


    /**
     * onTick receives elapsed whole seconds since playback started. Each listener gets it about
     * every 20 ms and a second time when a new second is first reached, so implementations must
     * tolerate repeated values.
     */
    public static abstract class TimerListener {
        public abstract void onTick(int currentPosition);

        public abstract void onFinish();
    }
}
