/*
 * Builds a fixed-size black video banner in code: a 16:9 media area on the start side, an optional
 * call-to-action label on the end side, and a sound toggle laid over the media area's start edge.
 * The constructor sizes the view from the banner dimensions and creates every child once. Callers
 * then insert the player view with addMediaView, show the matching icon with alignSoundControl,
 * and receive taps through the registered listener. A tap only reports the requested state and
 * never swaps the icons, so the caller must call alignSoundControl afterwards to update what is
 * shown.
 */
package com.calsavex.ads.containers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ViewConstructor")
public class BannerVideoCoverLayout extends RelativeLayout {
    /**
     * Used for both the fill and the 1 dp stroke of the call-to-action background, so the border
     * blends into the fill.
     */
    private static final int accentColor = Color.parseColor("#4A6BFF");

    private RelativeLayout mediaContainer;
    private TextView ctaButton;
    private ImageView soundOnIcon;
    private ImageView soundOffIcon;
    /**
     * Stays null until setSoundControlListener is called; taps on either icon are dropped while it
     * is null.
     */
    private BannerVideoSoundControlListener soundControlListener;

    /**
     * The argument is the sound state the user is asking for, not the state currently shown.
     */
    public interface BannerVideoSoundControlListener {
        void onSoundControlClicked(boolean enableSound);
    }

    public BannerVideoCoverLayout(@NonNull Context context, @Nullable String ctaButtonText) {
        super(context);

        // Banner width and height are in dp and are converted to pixels here, so the layout has a
        // fixed pixel size on each device.
        this.setLayoutParams(new ViewGroup.LayoutParams(
                AdUnit.dpToPx(Banner.BANNER_WIDTH),
                AdUnit.dpToPx(Banner.BANNER_HEIGHT)));

        this.setBackgroundColor(Color.BLACK);

        this.buildLayout(context, ctaButtonText);
    }

    /**
     * Children are added in the order media, call-to-action, sound toggle, and RelativeLayout
     * draws later children on top, so the toggle sits over the media area.
     */
    private void buildLayout(Context context, String ctaButtonText) {
        this.mediaContainer = new RelativeLayout(context);
        this.mediaContainer.setId(generateViewId());
        // 16:9 width for the banner height
        int mediaContainerWidth = (int)(AdUnit.dpToPx(Banner.BANNER_HEIGHT) * 1.7777777777777777);
        LayoutParams mediaContainerParams = new LayoutParams(mediaContainerWidth, LayoutParams.MATCH_PARENT);
        mediaContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mediaContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mediaContainerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        mediaContainerParams.leftMargin = 0;
        this.mediaContainer.setLayoutParams(mediaContainerParams);
        this.addView(this.mediaContainer);

        // The TextView is created even when no text is given but is then never added to the
        // layout, so getCtaButton never returns null and updateCtaButtonText changes a view that
        // is not shown.
        this.ctaButton = new TextView(context);
        if(ctaButtonText != null) {
            // MATCH_PARENT height with 10 dp margins on all sides makes the label fill the banner
            // height minus 20 dp.
            LayoutParams ctaButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            int margin = AdUnit.dpToPx(10);
            ctaButtonParams.setMargins(margin, margin, margin, margin);
            ctaButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            ctaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            this.ctaButton.setGravity(Gravity.CENTER);
            this.ctaButton.setPadding(margin, 0, margin, 0);
            this.ctaButton.setMaxLines(1);
            this.ctaButton.setText(ctaButtonText);
            this.ctaButton.setTextColor(Color.WHITE);
            this.ctaButton.setTypeface(Typeface.DEFAULT_BOLD);
            this.ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            this.ctaButton.setLayoutParams(ctaButtonParams);
            GradientDrawable ctaButtonBackground = new GradientDrawable();
            ctaButtonBackground.setShape(GradientDrawable.RECTANGLE);
            ctaButtonBackground.setCornerRadius(AdUnit.dpToPx(5));
            ctaButtonBackground.setColor(accentColor);
            ctaButtonBackground.setStroke(AdUnit.dpToPx(1), accentColor);
            this.ctaButton.setBackground(ctaButtonBackground);
            this.addView(this.ctaButton);
        }

        RelativeLayout soundToggleContainer = new RelativeLayout(context);
        // The square toggle is one third of the banner height in pixels, using integer division;
        // for example, 100 px gives 33 px.
        int soundControlSize = AdUnit.dpToPx(Banner.BANNER_HEIGHT) / 3;
        LayoutParams soundToggleContainerParams = new LayoutParams(soundControlSize, soundControlSize);
        soundToggleContainerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        soundToggleContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        soundToggleContainerParams.setMargins(AdUnit.dpToPx(10),0, 0,0);
        soundToggleContainer.setLayoutParams(soundToggleContainerParams);

        this.soundOnIcon = new ImageView(context);
        this.soundOffIcon = new ImageView(context);
        // The icons come from classpath resources inside the library rather than from Android
        // resources. An IOException from these streams is ignored, so the rest of the layout is
        // still built.
        try (InputStream soundOnIconStream = getClass().getResourceAsStream("/images/ic_sound_on.png");
             InputStream soundOffIconStream = getClass().getResourceAsStream("/images/ic_sound_off.png")) {
            this.soundOnIcon.setImageBitmap(BitmapFactory.decodeStream(soundOnIconStream));
            this.soundOffIcon.setImageBitmap(BitmapFactory.decodeStream(soundOffIconStream));
        } catch (IOException ignored) {
        }
        LayoutParams soundIconParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        soundIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Each icon gets its own copy of the parameters instead of sharing one instance.
        this.soundOnIcon.setLayoutParams(new LayoutParams(soundIconParams));
        this.soundOffIcon.setLayoutParams(new LayoutParams(soundIconParams));
        // Starts in the sound-on state; alignSoundControl must be called to match the player's
        // real state.
        this.soundOffIcon.setVisibility(View.GONE);

        // Tapping the sound-on icon requests muting (false); the sound-off icon requests unmuting
        // (true).
        this.soundOnIcon.setOnClickListener((v) -> {
            if (this.soundControlListener != null) {
                this.soundControlListener.onSoundControlClicked(false);
            }
        });

        this.soundOffIcon.setOnClickListener((v) -> {
            if (this.soundControlListener != null) {
                this.soundControlListener.onSoundControlClicked(true);
            }
        });

        soundToggleContainer.addView(this.soundOnIcon);
        soundToggleContainer.addView(this.soundOffIcon);

        this.addView(soundToggleContainer);
    }

    /**
     * Replaces any earlier media view. The view must not already have a parent, because Android's
     * addView throws IllegalStateException in that case.
     */
    public void addMediaView(@NonNull View view) {
        this.mediaContainer.removeAllViews();
        LayoutParams viewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(viewParams);
        this.mediaContainer.addView(view);
    }

    public TextView getCtaButton() {
        return ctaButton;
    }

    public void updateCtaButtonText(String ctaButtonText) {
        if(this.ctaButton != null) {
            this.ctaButton.setText(ctaButtonText);
        }
    }

    /**
     * true shows the sound-on icon and hides the other; GONE also takes the hidden icon out of
     * touch handling, so only the visible icon can be tapped.
     */
    public void alignSoundControl(boolean isEnabled) {
        if(this.soundOnIcon != null && this.soundOffIcon != null) {
            if(isEnabled) {
                this.soundOnIcon.setVisibility(View.VISIBLE);
                this.soundOffIcon.setVisibility(View.GONE);
            } else {
                this.soundOnIcon.setVisibility(View.GONE);
                this.soundOffIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSoundControlListener(BannerVideoSoundControlListener listener) {
        this.soundControlListener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
