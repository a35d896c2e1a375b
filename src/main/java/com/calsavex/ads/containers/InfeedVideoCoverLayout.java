/*
 * Builds the frame that holds an infeed video and animates it from an infeed state into a smaller
 * headline state. The constructor sizes the frame. buildLayout stacks an ad label, the video
 * holder and a call-to-action button in a vertical column, then overlays a headline label,
 * advertiser text and a second button, all invisible at alpha 0. customizeLayout applies the
 * placement's colors and fonts, and it must run before goToHeadlineMode, which casts the
 * background to the TransitionDrawable that customizeLayout installs. Once setApplyHeadline(true)
 * is called, goToHeadlineMode shrinks the height, scales the video, swaps which controls show and
 * notifies listeners when the height animation ends.
 */
package com.calsavex.ads.containers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Infeed;
import com.calsavex.ads.placements.InfeedPlacement;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class InfeedVideoCoverLayout extends RelativeLayout {
    private final boolean fullWidth;
    @SuppressWarnings("FieldCanBeLocal")
    private final ArrayList transformFinishListeners = new ArrayList<OnTransformFinishListener>();
    /**
     * Holder that addVideoView fills and scaleVideoView shrinks in headline mode.
     */
    private RelativeLayout videoLayout;
    private TextView adLabelView;
    /**
     * ctaButtonInfeed sits in the column for the infeed state, while ctaButtonHeadline overlays
     * the frame's bottom right for the headline state.
     */
    private TextView ctaButtonInfeed;
    private TextView ctaButtonHeadline;
    private TextView headlineLabel;
    /**
     * Attached to the frame only by goToHeadlineMode, and only when swipe-off is allowed.
     */
    private View bottomLine;
    private TextView advertiserView;
    /**
     * Read by goToHeadlineMode to decide whether the bottom line appears and how much extra height
     * is cut.
     */
    private boolean allowSwipeOff = true;
    /**
     * Set true when headline mode starts, and nothing here sets it back.
     */
    private boolean inHeadlineState = false;
    /**
     * goToHeadlineMode does nothing until this is true.
     */
    private boolean applyHeadline = false;
    /**
     * Milliseconds for the height, background and video-scale animations. The headline views'
     * fade-ins end at this mark.
     */
    public final static int ANIMATION_DURATION = 800;
    public final static float SCALE_VIDEO_FACTOR = 0.6f;

    public InfeedVideoCoverLayout(Context context,
                                  boolean isFullWidth,
                                  boolean isAdLabelNeeded,
                                  String adLabel,
                                  boolean isCtaButtonNeeded,
                                  String ctaButtonLabel,
                                  boolean isAdvertiserNeeded,
                                  String advertiser
    ) {
        super(context);

        fullWidth = isFullWidth;
        ViewGroup.LayoutParams params;
        // Full width takes the parent's width and the content's height. Otherwise the frame is a
        // fixed 300 by 250, passed through dpToPx.
        if (isFullWidth) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params = new ViewGroup.LayoutParams(AdUnit.dpToPx(Infeed.INFEED_WIDTH),
                    AdUnit.dpToPx(Infeed.INFEED_HEIGHT));
        }
        setLayoutParams(params);
        buildLayout(context, isAdLabelNeeded, adLabel, isCtaButtonNeeded, ctaButtonLabel, isAdvertiserNeeded, advertiser);
    }

    private void buildLayout(Context context,
                             boolean isAdLabelNeeded,
                             String adLabel,
                             boolean isCtaButtonNeeded,
                             String ctaButtonLabel,
                             boolean isAdvertiserNeeded,
                             String advertiser) {
        // The column is centered in the frame, while the headline overlays added later are direct
        // children of the frame placed by its edges.
        LinearLayout infeedVerticalLayout = new LinearLayout(context);
        infeedVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams paramsInfeedVertical =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsInfeedVertical.addRule(RelativeLayout.CENTER_IN_PARENT);
        infeedVerticalLayout.setLayoutParams(paramsInfeedVertical);
        addView(infeedVerticalLayout);

        adLabelView = new TextView(context);
        adLabelView.setId(ViewCompat.generateViewId());

        // When the label is not wanted, the view is still added with zero height, so later styling
        // and hiding never meet a null view.
        LinearLayout.LayoutParams paramsAdLabelInfeed =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0);

        if (isAdLabelNeeded) {
            adLabelView.setText(adLabel);
            adLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            adLabelView.setGravity(Gravity.CENTER);
            adLabelView.setMaxLines(1);
            adLabelView.setPadding(AdUnit.dpToPx(5), 0, AdUnit.dpToPx(5), 0);
            paramsAdLabelInfeed = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AdUnit.dpToPx(15));
        }
        adLabelView.setLayoutParams(paramsAdLabelInfeed);
        infeedVerticalLayout.addView(adLabelView);

        videoLayout = new RelativeLayout(context);
        videoLayout.setId(View.generateViewId());

        // Fixed at 193 dp outside full width. In full width the video's own height decides.
        LinearLayout.LayoutParams paramsInfeedVideo = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fullWidth ? ViewGroup.LayoutParams.WRAP_CONTENT : AdUnit.dpToPx(193)
        );

        videoLayout.setLayoutParams(paramsInfeedVideo);
        // A 5 dp padding separates the video from the label and the button, only on the sides
        // where they exist.
        videoLayout.setPadding(0, isAdLabelNeeded ? AdUnit.dpToPx(5) : 0, 0, isCtaButtonNeeded ? AdUnit.dpToPx(5) : 0);
        infeedVerticalLayout.addView(videoLayout);


        ctaButtonInfeed = new TextView(context);

        LinearLayout.LayoutParams paramsCtaButtonInfeed =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0);

        if (isCtaButtonNeeded) {
            paramsCtaButtonInfeed = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AdUnit.dpToPx(32));
            paramsCtaButtonInfeed.rightMargin = AdUnit.dpToPx(10);
            paramsCtaButtonInfeed.leftMargin = AdUnit.dpToPx(10);

            ctaButtonInfeed.setGravity(Gravity.CENTER);
            ctaButtonInfeed.setPadding(AdUnit.dpToPx(5), 0, AdUnit.dpToPx(5), 0);
            ctaButtonInfeed.setMaxLines(1);
            ctaButtonInfeed.setText(ctaButtonLabel);
            ctaButtonInfeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Translation moves the button up 2 dp without changing the space it takes in the
            // column.
            ctaButtonInfeed.setTranslationY(AdUnit.dpToPx(-2));
        }
        ctaButtonInfeed.setLayoutParams(paramsCtaButtonInfeed);

        infeedVerticalLayout.addView(ctaButtonInfeed);

        bottomLine = new View(context);

        // A 150 by 2 dp strip centered at the frame's bottom, 2 dp above the edge, starting fully
        // transparent.
        RelativeLayout.LayoutParams paramsBottomLine = new RelativeLayout.LayoutParams(AdUnit.dpToPx(150),
                AdUnit.dpToPx(2));

        paramsBottomLine.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsBottomLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsBottomLine.bottomMargin = AdUnit.dpToPx(2);
        bottomLine.setLayoutParams(paramsBottomLine);
        bottomLine.setAlpha(0.0f);

        headlineLabel = new TextView(context);
        headlineLabel.setId(ViewCompat.generateViewId());

        // The default is 100 dp wide with zero height and no alignment rules, so an unneeded label
        // takes no space.
        RelativeLayout.LayoutParams paramsAdLabelHeadline =
                new RelativeLayout.LayoutParams(AdUnit.dpToPx(100), 0);

        if (isAdLabelNeeded) {
            headlineLabel.setText(adLabel);
            headlineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            headlineLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            headlineLabel.setMaxLines(1);
            headlineLabel.setPadding(AdUnit.dpToPx(5), 0, AdUnit.dpToPx(5), 0);

            paramsAdLabelHeadline = new RelativeLayout.LayoutParams(AdUnit.dpToPx(100),
                    AdUnit.dpToPx(15));
            // The headline label and the advertiser both pin to the frame's top right corner.
            paramsAdLabelHeadline.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsAdLabelHeadline.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        headlineLabel.setLayoutParams(paramsAdLabelHeadline);
        // INVISIBLE plus alpha 0 lets showView fade in from nothing.
        headlineLabel.setVisibility(INVISIBLE);
        headlineLabel.setAlpha(0f);

        // These full-width offsets are raw values, not passed through dpToPx like the others.
        if(fullWidth) {
            headlineLabel.setTranslationX(-84);
            headlineLabel.setTranslationY(60);
        }
        addView(headlineLabel);

        advertiserView = new TextView(context);
        advertiserView.setId(ViewCompat.generateViewId());

        RelativeLayout.LayoutParams paramsAdvertiserLabelHeadline =
                new RelativeLayout.LayoutParams(AdUnit.dpToPx(100), 0);

        if (isAdvertiserNeeded) {
            advertiserView.setText(advertiser);
            advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            advertiserView.setGravity(Gravity.CENTER_HORIZONTAL);
            advertiserView.setMaxLines(1);
            advertiserView.setPadding(AdUnit.dpToPx(5), 0, AdUnit.dpToPx(5), 0);

            paramsAdvertiserLabelHeadline = new RelativeLayout.LayoutParams(AdUnit.dpToPx(100),
                    AdUnit.dpToPx(15));
            paramsAdvertiserLabelHeadline.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsAdvertiserLabelHeadline.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // The advertiser shares the label's top-right slot, so it is pushed down by the label's 15
        // dp height.
        if(isAdLabelNeeded) advertiserView.setTranslationY(AdUnit.dpToPx(15));
        advertiserView.setLayoutParams(paramsAdvertiserLabelHeadline);
        advertiserView.setVisibility(INVISIBLE);
        advertiserView.setAlpha(0f);

        // In full width this Y offset replaces the one above, so the 15 dp drop applies even
        // without an ad label.
        if(fullWidth) {
            advertiserView.setTranslationX(-84);
            advertiserView.setTranslationY(60 + AdUnit.dpToPx(15));
        }

        addView(advertiserView);


        ctaButtonHeadline = new TextView(context);

        RelativeLayout.LayoutParams paramsCtaButtonHeadline =
                new RelativeLayout.LayoutParams(AdUnit.dpToPx(100), 0);

        if (isCtaButtonNeeded) {
            paramsCtaButtonHeadline = new RelativeLayout.LayoutParams(AdUnit.dpToPx(100),
                    AdUnit.dpToPx(32));
            // The headline button pins to the bottom right, and its X translation moves it 5 dp in
            // from the right edge.
            paramsCtaButtonHeadline.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsCtaButtonHeadline.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ctaButtonHeadline.setGravity(Gravity.CENTER);
            ctaButtonHeadline.setPadding(AdUnit.dpToPx(5), 0, AdUnit.dpToPx(5), 0);

            ctaButtonHeadline.setMaxLines(1);
            ctaButtonHeadline.setText(ctaButtonLabel);
            ctaButtonHeadline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ctaButtonHeadline.setTranslationX(-AdUnit.dpToPx(5));
        }
        ctaButtonHeadline.setLayoutParams(paramsCtaButtonHeadline);
        ctaButtonHeadline.setVisibility(INVISIBLE);
        ctaButtonHeadline.setAlpha(0f);

        // In full width these replace the X offset set above. Otherwise the CTA rises by twice
        // dpToPx(5).
        if(fullWidth) {
            ctaButtonHeadline.setTranslationX(-84);
            ctaButtonHeadline.setTranslationY(-60);
        } else{
            ctaButtonHeadline.setTranslationY(-AdUnit.dpToPx(5) * 2);
        }

        addView(ctaButtonHeadline);
    }

    /**
     * Fades a view in over 200 ms after a 600 ms delay, so it finishes together with the 800 ms
     * height animation.
     */
    private void showView(final View view) {
        if (view == null) return;

        view.setVisibility(VISIBLE);
        view.animate().alpha(1).setDuration(200).setStartDelay(ANIMATION_DURATION - 200);
    }

    /**
     * Fades over 200 ms, then makes the view invisible and detaches it. showView alone cannot
     * bring it back, because it is no longer in the layout.
     */
    private void hideView(final View view) {
        if (view == null) return;

        view.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(INVISIBLE);
                ViewParent parent = view.getParent();
                if (parent != null) ((ViewGroup) parent).removeView(view);
            }
        });
    }

    /**
     * Centers the video horizontally at its own size inside the holder. addView throws if the view
     * already has a parent.
     */
    public void addVideoView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        view.setLayoutParams(params);
        videoLayout.addView(view);
    }

    /**
     * A null placement keeps the default styling and installs no TransitionDrawable, which
     * goToHeadlineMode needs.
     */
    public void customizeLayout(InfeedPlacement placement) {
        if (placement == null) return;

        adLabelView.setTextColor(placement.getAdLabelTextInfeedColor());
        adLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, placement.getAdLabelTextSize());


        // A null typeface keeps each view's default font.
        Typeface typeFaceForLabels = placement.getAdLabelTextFont();
        if (typeFaceForLabels != null) adLabelView.setTypeface(typeFaceForLabels);

        ctaButtonInfeed.setTextColor(placement.getCtaButtonTextInfeedColor());
        ctaButtonInfeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, placement.getCtaButtonTextSize());

        Typeface typeFaceForCallToActionText = placement.getCtaButtonTextFont();
        if (typeFaceForCallToActionText != null) ctaButtonInfeed.setTypeface(typeFaceForCallToActionText);

        GradientDrawable gradientBackgroundInfeed = new GradientDrawable();
        gradientBackgroundInfeed.setShape(GradientDrawable.RECTANGLE);
        gradientBackgroundInfeed.setCornerRadius(AdUnit.dpToPx(3));
        gradientBackgroundInfeed.setColor(placement.getCtaButtonInfeedColor());
        gradientBackgroundInfeed.setStroke(AdUnit.dpToPx(1), placement.getCtaButtonContourInfeedColor());
        ctaButtonInfeed.setBackground(gradientBackgroundInfeed);

        bottomLine.setBackgroundColor(placement.getBottomLineColor());
        headlineLabel.setTextColor(placement.getAdLabelTextHeadlineColor());
        headlineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, placement.getAdLabelTextSize());
        if (typeFaceForLabels != null) headlineLabel.setTypeface(typeFaceForLabels);

        advertiserView.setTextColor(placement.getAdvertiserTextColor());
        advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, placement.getAdvertiserTextSize());

        Typeface typeFaceForAdvertiserText = placement.getAdvertiserTextFont();
        if (typeFaceForAdvertiserText != null) advertiserView.setTypeface(typeFaceForAdvertiserText);

        ctaButtonHeadline.setTextColor(placement.getCtaButtonTextHeadlineColor());
        ctaButtonHeadline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, placement.getCtaButtonTextSize());
        if (typeFaceForCallToActionText != null) ctaButtonHeadline.setTypeface(typeFaceForCallToActionText);

        GradientDrawable gradientBackgroundHeadline = new GradientDrawable();
        gradientBackgroundHeadline.setShape(GradientDrawable.RECTANGLE);
        gradientBackgroundHeadline.setCornerRadius(AdUnit.dpToPx(3));
        gradientBackgroundHeadline.setColor(placement.getCtaButtonInfeedColor());
        gradientBackgroundHeadline.setStroke(AdUnit.dpToPx(1), placement.getCtaButtonContourInfeedColor());
        ctaButtonHeadline.setBackground(gradientBackgroundHeadline);

        // Layer 0 is the infeed background and layer 1 the headline one. startTransition in
        // goToHeadlineMode crossfades from the first to the second.
        ColorDrawable[] layoutBackgroundColors = new ColorDrawable[2];
        layoutBackgroundColors[0] = new ColorDrawable(placement.getFrameBackgroundInfeedColor());

        layoutBackgroundColors[1] = new ColorDrawable(placement.getFrameBackgroundHeadlineColor());
        TransitionDrawable layoutTransitionDrawable = new TransitionDrawable(layoutBackgroundColors);
        setBackground(layoutTransitionDrawable);
    }

    public TextView getCtaButtonInfeed() {
        return ctaButtonInfeed;
    }

    public TextView getCtaButtonLabelHeadline() {
        return ctaButtonHeadline;
    }

    /**
     * Sets both buttons so switching state does not change the label.
     */
    public void updateCtaButtonText(String ctaButtonText) {
        if (ctaButtonInfeed == null || ctaButtonHeadline == null) return;

        ctaButtonInfeed.setText(ctaButtonText);
        ctaButtonHeadline.setText(ctaButtonText);
    }

    public void goToHeadlineMode() {
        if (applyHeadline) {
            inHeadlineState = true;
            // Throws if customizeLayout has not installed the TransitionDrawable.
            TransitionDrawable transition = (TransitionDrawable) getBackground();
            transition.startTransition(ANIMATION_DURATION);

            // Read before anything changes, so the animation starts from the current laid-out
            // height. This is 0 before the first layout.
            final int initialHeight = getHeight();
            // For example, a 1000 px full-width frame ends at 550 minus dpToPx(27). Without
            // swipe-off, dpToPx(33) is subtracted instead, and 0.54 replaces 0.55 when the
            // frame is not full width. The int cast truncates.
            final int finalHeight = (int) (initialHeight * (fullWidth ? 0.55f : 0.54f) - AdUnit.dpToPx(allowSwipeOff ? (27) : (27 + 6)));


            // Animate height
            ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, finalHeight).setDuration(ANIMATION_DURATION);
            // Each frame writes the animated value into the current layout params in place and
            // requests a new layout.
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                int animatedValue = (Integer) valueAnimator1.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = animatedValue;

                requestLayout();
            });
            valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android animators also call onAnimationEnd after a cancel, so listeners are
                    // notified then too.
                    for (Object listener : transformFinishListeners) {
                        ((OnTransformFinishListener) listener).onHeadlineTransformFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            valueAnimator.start();

            // These start alongside the height animation. Hidden views fade out over the first 200
            // ms, and shown views fade in over the last 200 ms.
            scaleVideoView();
            hideView(adLabelView);
            hideView(ctaButtonInfeed);
            showView(ctaButtonHeadline);
            showView(headlineLabel);
            showView(advertiserView);

            // The bottom line is only attached here, then faded in like the other headline views.
            if (allowSwipeOff) {
                this.addView(bottomLine);
                showView(bottomLine);
            }
        }
    }

    public void scaleVideoView() {
        // The pivot is the top-left corner, so the video shrinks toward it to 0.6 scale while
        // moving up by dpToPx(15).
        videoLayout.setPivotX(0);
        videoLayout.setPivotY(0);
        videoLayout.animate().scaleY(SCALE_VIDEO_FACTOR)
                .scaleX(SCALE_VIDEO_FACTOR)
                .translationY(-AdUnit.dpToPx(15))
                .setDuration(ANIMATION_DURATION);
    }


    public boolean isFullWidth() {
        return fullWidth;
    }

    public boolean isInHeadlineState() {
        return inHeadlineState;
    }

    public void setAllowSwipeOff(boolean allowSwipeOff) {
        this.allowSwipeOff = allowSwipeOff;
    }

    public void setApplyHeadline(boolean applyHeadline) {
        this.applyHeadline = applyHeadline;
    }

    public boolean isApplyHeadline() {
        return applyHeadline;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Listeners stay for the life of this view, since nothing here removes them.
     */
    public void addOnTransformFinishListener(OnTransformFinishListener listener) {
        this.transformFinishListeners.add(listener);
    }

    /**
     * Called once each time the headline height animation ends.
     */
    public interface OnTransformFinishListener {
        void onHeadlineTransformFinished();
    }
}
