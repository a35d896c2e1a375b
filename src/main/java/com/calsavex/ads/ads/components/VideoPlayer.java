/*
 * Builds and drives the on-screen view for a video ad. render checks that the subclass is ready,
 * then builds a RelativeLayout with a CustomVideoView filling it, plus optional skip text,
 * countdown text and mute/unmute buttons chosen by the setters beforehand. Subclasses supply
 * surface handling, sizes and readiness, and call startVideoSession once playback begins. That
 * method starts the inherited timer, hangs the skip countdown and remaining-time updates on its
 * ticks, and installs tap detection. Events go through signalEvent to the base class and, when
 * set, to the OM media events. stop and release drop the views and listeners, so render must come
 * before startVideoSession.
 */
package com.calsavex.ads.ads.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calsavex.ads.R;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.iab.omid.library.displayio.adsession.media.MediaEvents;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class VideoPlayer extends BaseMediaPlayer {

    /**
     * Decides how the player reacts to visibility changes; it starts as the play/pause type, and
     * surface destruction reports "not visible" to it.
     */
    protected VideoBehaviorController videoBehaviorController;

    /**
     * Always returns a DefaultVideoPlayer, passing the initial size through to it.
     */
    public static VideoPlayer factory(double duration, boolean defaultMute, int initialWidth, int initialHeight) {
        return new DefaultVideoPlayer(duration, defaultMute, initialWidth, initialHeight);
    }

    private RelativeLayout rootLayout;
    private CustomVideoView videoView;
    private ImageView soundOnButton;
    private ImageView soundOffButton;
    private MediaEvents omMediaEvents;

    /**
     * Reported as YES or NO in render's failure message.
     */
    protected boolean isPrepared = false;
    private TextView skipText;
    protected TextView timerText;

    /**
     * These are raw lists that are cast on use, so they must hold only the listener type added by
     * the matching add method.
     */
    private final ArrayList skipListeners = new ArrayList();
    private final ArrayList clickListeners = new ArrayList();

    private OnSoundToggleListener soundToggleListener;

    /**
     * Starts as the inverse of defaultMute; getVolumeLevel maps it to 1 or 0.
     */
    private boolean soundEnabled;
    private boolean skippable = false;
    private boolean showTimer = false;
    private boolean showSoundControl = true;
    private boolean soundControlsOnTop = false;
    /**
     * The elapsed second at which skipping is offered; 0 offers it on the first tick, and a
     * negative value adds no skip listener, so the skip text stays empty.
     */
    private int skipAfter = 0;

    /**
     * Held weakly so the player does not keep the Context alive; get() returns null once it is
     * collected, and dpToPx and the view builders dereference it directly.
     */
    protected WeakReference<Context> ctx;

    protected VideoPlayer(double duration, boolean defaultMute) {
        super(duration);
        this.videoBehaviorController = VideoBehaviorController.factory(VideoBehaviorController.TYPE_PLAY_PAUSE);
        this.soundEnabled = !defaultMute;
    }

    @SuppressLint("ResourceType")
    public void render (Context ctx) throws DioSdkInternalException {
        if (!isReadyToPlay()) {
            throw new DioSdkInternalException("Video is not ready to play: Prepared = " + (isPrepared ? "YES" : "NO"), ErrorLevel.ErrorLevelError);
        }

        this.ctx = new WeakReference<>(ctx);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.rootLayout = new RelativeLayout(ctx);
        this.rootLayout.setId(R.string.dioAdContainerLayout);
        this.rootLayout.setLayoutParams(params);

        videoView = new CustomVideoView(ctx);
        videoView.setVideoSize(this.getVideoWidth(), this.getVideoHeight());

        videoView.setId(R.string.dioVideoView);

        SurfaceHolder videoHolder = videoView.getHolder();
        // Surface creation is delegated to the subclass; destruction tells the behavior controller
        // the player is no longer visible.
        videoHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                onSurfaceCreated(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height){}

            @Override
            public void surfaceDestroyed (SurfaceHolder surfaceHolder){
                videoBehaviorController.handlePlayerState(VideoPlayer.this, false);
            }
        });

        LayoutParams videoParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(videoParams);

        rootLayout.addView(videoView);

        // Children added later are drawn above the video, so these overlays sit on top of it.
        if (this.skippable) {
            addSkipText();
        }

        if (this.showTimer) {
            addTimerText();
        }

        if (this.showSoundControl) {
            addSoundControl();
        }

        // Passing false syncs audio focus and icon visibility without signaling a mute event or
        // calling the toggle listener.
        this.enableSound(this.soundEnabled, false);
    }

    public abstract void onSurfaceCreated(@NonNull SurfaceHolder surfaceHolder);
    public abstract int getVideoWidth();
    public abstract int getVideoHeight();
    public abstract void reStart();
    protected abstract boolean isReadyToPlay();

    /**
     * Does nothing before render or after stop, when videoView is null.
     */
    protected void adjustVideoSize(int width, int height) {
        if (videoView != null) {
            videoView.setVideoSize(width, height);
        }
    }
    /**
     * The timer is created with the media duration and started before the tick listeners are
     * added; the skip and timer branches use skipText and timerText, which exist only if render
     * ran with the same options.
     */
    protected void startVideoSession() {
        this.initTimer(getMediaDuration());
        this.timer.start();
        if (skippable) {
            startSkipTimer();
        }

        if (showTimer) {
            registerProgressTimerHandler();
        }
        setupTouchListener();
        addProgressEventsHandler();
        this.notifyStarted();
    }

    private int dpToPx(int dp) {
        // Converts density-independent pixels using the current display; with density 2.0, 8 dp
        // becomes 16 px, and the cast truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.ctx.get().getResources().getDisplayMetrics());
    }

    /**
     * Places the skip label at the top left; its text is filled in later by the skip timer's
     * ticks.
     */
    private void addSkipText() {
        LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(dpToPx(8), dpToPx(8), 0, 0);

        int padding = dpToPx(8);

        this.skipText = new TextView(ctx.get());
        this.skipText.setTextColor(Color.parseColor("#555555"));
        this.skipText.setShadowLayer(1, 2, 2, Color.parseColor("#EEEEEE"));
        this.skipText.setLayoutParams(params);
        this.skipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.skipText.setOnClickListener((view -> {
        }));
        this.skipText.setPadding(padding, padding, 0, 0);

        rootLayout.addView(skipText);
    }

    /**
     * Places the countdown label at the bottom right over a translucent background.
     */
    private void addTimerText() {
        LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int padding = dpToPx(8);

        this.timerText = new TextView(ctx.get());
        this.timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.timerText.setTextColor(Color.WHITE);
        this.timerText.setBackgroundColor(Color.parseColor("#D8D8D8"));
        this.timerText.getBackground().setAlpha(50);
        this.timerText.setPadding(padding, 0, padding, 0);

        this.timerText.setLayoutParams(params);

        rootLayout.addView(this.timerText);
    }

    /**
     * Ignores null streams and swallows close errors, so cleanup never throws.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Both buttons sit in the same container, and exactly one is made visible; it returns early if
     * the control is hidden or the buttons are not built yet.
     */
    private void updateSoundIconVisibility() {
        if (!this.showSoundControl || this.soundOnButton == null || this.soundOffButton == null) {
            return;
        }

        if (this.soundEnabled) {
            this.soundOffButton.setVisibility(View.GONE);
            this.soundOnButton.setVisibility(View.VISIBLE);
        } else {
            this.soundOffButton.setVisibility(View.VISIBLE);
            this.soundOnButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addSoundControl() {
        // The icons are loaded as classpath resources rather than Android resources.
        InputStream soundOn = this.getClass().getResourceAsStream("/images/ic_sound_on.png");
        InputStream soundOff = this.getClass().getResourceAsStream("/images/ic_sound_off.png");

        this.soundOffButton = new ImageView(ctx.get());
        this.soundOnButton = new ImageView(ctx.get());

        LayoutParams params;
        RelativeLayout soundControll = new RelativeLayout(ctx.get());
        soundControll.setId(R.string.soundControll);

        int padding = dpToPx(8);

        // On top, the container is 46 dp, offset 10 dp left and 50 dp down; otherwise it is 36 dp
        // at the bottom, and both variants align to the start edge.
        if (this.soundControlsOnTop) {
            int size = dpToPx(46);
            params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(dpToPx(10), dpToPx(50), 0, 0);
        } else {
            int size = dpToPx(36);
            params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        soundControll.setLayoutParams(params);

        // If either icon is missing, the container is never added; the buttons still exist without
        // images, so visibility updates keep working on detached views.
        if (soundOn == null || soundOff == null) {
            closeQuietly(soundOn);
            closeQuietly(soundOff);
            return;
        }
        Bitmap on = BitmapFactory.decodeStream(soundOn);
        Bitmap off = BitmapFactory.decodeStream(soundOff);
        closeQuietly(soundOn);
        closeQuietly(soundOff);

        this.soundOnButton.setImageBitmap(on);
        this.soundOffButton.setImageBitmap(off);

        // One drawable instance is shared as the oval background of both buttons.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.parseColor("#111111"), Color.parseColor("#444444")});
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setGradientCenter(20, 10);
        gradientDrawable.setAlpha(90);

        this.soundOnButton.setBackground(gradientDrawable);
        this.soundOffButton.setBackground(gradientDrawable);

        int soundIconPadding = dpToPx(4);

        if (this.soundControlsOnTop) {
            soundIconPadding = dpToPx(8);
        }

        this.soundOffButton.setPadding(
                soundIconPadding,
                soundIconPadding,
                soundIconPadding,
                soundIconPadding
        );

        this.soundOnButton.setPadding(
                soundIconPadding,
                soundIconPadding,
                soundIconPadding,
                soundIconPadding
        );

        soundControll.setPadding(padding, 0, 0, padding);

        // The off button is added first and the on button over it; visibility alone decides which
        // one is seen.
        soundControll.addView(this.soundOffButton);
        soundControll.addView(this.soundOnButton);

        this.soundOnButton.setLayoutParams(new RelativeLayout.LayoutParams(
                dpToPx(48),
                dpToPx(48)
        ));

        this.soundOffButton.setLayoutParams(new RelativeLayout.LayoutParams(
                dpToPx(48),
                dpToPx(48)
        ));

        // Tapping the muted icon turns sound on and tapping the unmuted icon turns it off, both
        // with signaling enabled.
        this.soundOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableSound(true, true);
            }
        });

        this.soundOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableSound(false, true);
            }
        });

        rootLayout.addView(soundControll);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        this.videoView.setOnTouchListener(new View.OnTouchListener() {
            long lastDownTime = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDownTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - lastDownTime < 150) {
                            notifyClick();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Signals "click" first, then calls listeners in registration order, with the list size fixed
     * before the loop.
     */
    private void notifyClick() {
        this.signalEvent("click");
        OnClickListener clickListener;
        ArrayList clickListeners = this.clickListeners;
        for (int i = 0, l = clickListeners.size(); i < l; i++) {
            clickListener = (OnClickListener) clickListeners.get(i);
            clickListener.onClick();
        }
    }

    /**
     * Reuses skippable: after serving as the render option, it now means "skip is currently
     * offered", so it is reset and the label made unclickable.
     */
    private void startSkipTimer() {
        skippable = false;
        this.skipText.setOnClickListener(null);

        if (this.skipAfter >= 0) {
            this.timer.addListener(new TimerListener() {
                @Override
                public void onTick(int seconds) {
                    // Treats the tick value as elapsed seconds: with skipAfter 5, tick 2 shows
                    // "Skippable in 3 seconds", and tick 5 calls showSkipButton.
                    if (seconds < skipAfter) {
                        if (skippable) {
                            return;
                        }
                        int timeLeft = skipAfter - seconds;
                        skipText.setText(
                                "Skippable in " + timeLeft + " seconds"
                        );
                    } else {
                        showSkipButton();
                    }
                }
                @Override
                public void onFinish() {
                }
            });
        }
    }

    /**
     * The guard means only the first tick that reaches the threshold sets the text and the click
     * handler; later ticks do nothing.
     */
    private void showSkipButton() {
        if (!skippable) {
            skippable = true;
            skipText.setText("Skip");
            skipText.setOnClickListener(view -> {
                // Signals "skip" through signalEventOnce, then notifies skip listeners in
                // registration order.
                signalEventOnce("skip");
                OnSkipListener skipListener;
                ArrayList skipListeners = this.skipListeners;
                for (int i = 0, l = skipListeners.size(); i < l; i++) {
                    skipListener = (OnSkipListener) skipListeners.get(i);
                    skipListener.onSkip();
                }
            });
        }
    }

    /**
     * Hides the countdown once the base class has handled completion.
     */
    @Override
    protected void onPlayerComplete() {
        super.onPlayerComplete();
        if (this.timerText != null) {
            this.timerText.setVisibility(View.GONE);
        }
    }

    public RelativeLayout getView() {
        return this.rootLayout;
    }

    public CustomVideoView getVideoView() {
        return this.videoView;
    }

    @SuppressLint("ResourceType")
    public void showProgressBar() {
        int pixels = this.dpToPx(3);
        final ProgressBar progressBar = new ProgressBar(ctx.get(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(R.string.videoProgressBar);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
        params.height = pixels;

        progressBar.setLayoutParams(params);
        // The maximum is in milliseconds; a duration of 15.0 gives 15000.
        progressBar.setMax((int) (this.duration * 1000));
        // Pins the 3 dp bar to the bottom edge of the video; if the video has not been laid out
        // yet, its height reads 0.
        progressBar.setY(videoView.getY() + videoView.getHeight() - pixels);
        rootLayout.addView(progressBar);

        // Animates from the current position to the end over the remaining time; at position 5000
        // of 15000, it runs for 10000 ms.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", this.getCurrentPosition(), (int)(this.duration * 1000));
        progressAnimator.setDuration((long) (this.duration * 1000 - this.getCurrentPosition()));
        progressAnimator.start();
    }

    /**
     * signals event to omMediaEvents if defined
     */
    @Override
    public void signalEvent(String event) {
        // The base class handles the event first; the OM call gets the duration as a float and a
        // volume of 1 or 0.
        super.signalEvent(event);
        if (omMediaEvents != null) {
            OmController.getInstance().callVideoEvent(omMediaEvents, event, (float) this.duration, this.getVolumeLevel());
        }
    }

    public float getVolumeLevel() {
        return this.soundEnabled ? 1.0f : 0.0f;
    }

    @Override
    protected boolean isViewable() {
        // Read from the behavior controller's isVisible field rather than measured here.
        return this.videoBehaviorController.isVisible;
    }

    public void enableSound(boolean enable, boolean signal) {
        this.soundEnabled = enable;
        if (this.videoView != null) {
            // Audio focus changes only while the video view exists.
            videoView.changeAudioFocus(enable);
        }
        if (this.showSoundControl) {
            this.updateSoundIconVisibility();
        }
        // Both the mute/unmute event and the callback need signal to be true and a toggle listener
        // to be set; without a listener, no event is signaled either.
        if (signal && this.soundToggleListener != null) {
            this.signalEvent(enable ? "unmute" : "mute");
            this.soundToggleListener.onSoundToggle(enable);
        }
    }

    public void registerProgressTimerHandler() {
        this.timer.addListener(new TimerListener() {
            @Override
            public void onTick(int seconds) {
                // With a duration of 30.5 and tick 10, 20.5 truncates to 20; timerText is used
                // without a null check, so showTimer must have been set at render.
                int secondsLeft = (int)(duration - seconds);
                timerText.setText("Video will end in " + secondsLeft + " seconds    ");
            }
            @Override
            public void onFinish() {
                // On finish, the text is cleared and the label is removed from the layout.
                timerText.setText("");
                rootLayout.removeView(timerText);
            }
        });
    }

    @Override
    public void stop() {
        // Drops the references to the child views while rootLayout still holds them; click and
        // skip listeners are cleared, so they must be added again for reuse.
        super.stop();
        if (videoView != null) {
            this.videoView.destroyDrawingCache();
            this.videoView = null;
        }
        if (this.soundOffButton != null) {
            this.soundOffButton.destroyDrawingCache();
            this.soundOffButton = null;
        }
        if (this.soundOnButton != null) {
            this.soundOnButton.destroyDrawingCache();
            this.soundOnButton = null;
        }
        if (this.skipText != null) {
            this.skipText.destroyDrawingCache();
            this.skipText = null;
        }
        if (this.timerText != null) {
            this.timerText.destroyDrawingCache();
            this.timerText = null;
        }
        this.clickListeners.clear();
        this.skipListeners.clear();
    }

    @Override
    public void release() {
        // Runs stop first, then drops the root layout, so getView returns null afterwards.
        this.stop();
        if (this.rootLayout != null) {
            this.rootLayout.destroyDrawingCache();
            this.rootLayout = null;
        }
    }

    public void handleState(boolean isVisible) {
        this.videoBehaviorController.handlePlayerState(this, isVisible);
    }

    public void setVideoBehaviorController(VideoBehaviorController videoBehaviorController) {
        this.videoBehaviorController = videoBehaviorController;
    }

    /**
     * Takes effect only if called before render and startVideoSession.
     */
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public void setShowSoundControl(boolean showSoundControl) {
        this.showSoundControl = showSoundControl;
    }

    public void setSoundControlsOnTop(boolean soundControlsOnTop) {
        this.soundControlsOnTop = soundControlsOnTop;
    }

    public void setSkipAfter(int skipAfter) {
        this.skipAfter = skipAfter;
    }

    public void setOnSoundToggleListener(OnSoundToggleListener soundToggleListener) {
        this.soundToggleListener = soundToggleListener;
    }

    /**
     * sets omMediaEvents
     */
    public void setOmMediaEvents(MediaEvents omMediaEvents) {
        this.omMediaEvents = omMediaEvents;
    }

    public void addOnSkipListener(OnSkipListener listener) {
        this.skipListeners.add(listener);
    }

    public void addOnClickListener(OnClickListener listener) {
        this.clickListeners.add(listener);
    }

    /**
     * Listeners are abstract classes, so callers subclass them rather than using lambdas.
     */
    public static abstract class OnSkipListener {
        public abstract void onSkip();
    }

    public abstract static class OnClickListener {
        public abstract void onClick();
    }

    public abstract static class OnSoundToggleListener {
        public abstract void onSoundToggle(boolean enabled);
    }
}
