/*
 * Wraps the video ad in a FrameLayout root, which getView returns in place of mainLayout. After
 * playback it lays a half-transparent reward banner over the end card. setupLayout must run first,
 * because it creates the root, banner and text views. startVideo then adds the banner invisibly.
 * Completion or skip runs onCompleteOrSkip, which hides the video, gives the pager area weight 1
 * and reveals the banner. showEndCard does the same steps except revealing the banner.
 */
package com.calsavex.ads.ads.components.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.ads.ads.components.VideoPlayer;

import java.util.Locale;

public class RewardedVideoView extends InteractiveViewVideo{
    private FrameLayout rootLayout;
    private FrameLayout rewardTextLayout;
    private TextView rewardTextView;
    private View rewardDivider;
    private String rewardName;
    private int rewardAmount;
    private int rewardTextHeight;

    public RewardedVideoView(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context, layoutInLandscape, creativesOrientation);
    }

    public void setRewardName(String rewardName){
        this.rewardName = rewardName;
    }

    public void setRewardAmount(int rewardAmount){
        // The amount is stored as its absolute value, so -3 becomes 3.
        this.rewardAmount = Math.abs(rewardAmount);
    }

    @Override
    protected void setupLayout() {
        // The parent builds mainLayout and its children first. The root and banner views are then
        // created, and mainLayout is placed inside the root.
        super.setupLayout();

        rootLayout = new FrameLayout(mainLayout.getContext());
        rewardTextLayout = new FrameLayout(mainLayout.getContext());
        rewardTextView = new TextView(mainLayout.getContext());
        rewardDivider = new View(mainLayout.getContext());
        setupViews();
    }

    private void setupViews(){
        setupRootLayoutParams();
        setupRewardTextLayout();
        rootLayout.addView(mainLayout);
    }

    private void setupRootLayoutParams(){
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
    }

    private void setupRewardTextLayout(){
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        rewardTextLayout.setLayoutParams(textLayoutParams);
        rewardTextLayout.addView(rewardTextView);

        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                1 * scaleFactor);
        dividerParams.gravity = Gravity.BOTTOM;
        rewardDivider.setLayoutParams(dividerParams);
        rewardDivider.setBackgroundColor(Color.WHITE);
    }

    private void setupRewardText(){
        rewardTextView.setText(buildRewardText());
        rewardTextView.setGravity(Gravity.CENTER);
        rewardTextView.setTextColor(Color.WHITE);
        rewardTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        rewardTextView.setTypeface(Typeface.DEFAULT_BOLD);
        rewardTextView.setBackgroundColor(Color.BLACK);
        // An alpha of 127 out of 255 makes the black text background roughly half transparent over
        // the end card.
        rewardTextView.getBackground().setAlpha(127);
    }

    private String buildRewardText(){
        // Any amount above 1 appends "s" to the name. For example, 3 and "coin" give "YOU JUST
        // EARNED 3 COINS!", while 1 or 0 give the singular form.
        return rewardAmount > 1?
                String.format(Locale.US, "You just earned %d %ss!", rewardAmount, rewardName).toUpperCase(Locale.US) :
                String.format(Locale.US, "You just earned %d %s!", rewardAmount, rewardName).toUpperCase(Locale.US);
    }

    private void updateRewardTextLayoutParams(){
        FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                rewardTextHeight);
        rewardTextView.setLayoutParams(textViewLayoutParams);
    }

    @Override
    protected void setLayoutParamsForCarouselAndVideoLayout(){
        // Replaces the parent's fixed portrait height with content height in every orientation.
        // onCompleteOrSkip adds the weight later.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        carouselAndVideoLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void startVideo(double duration) {
        // The banner is only attached when a reward name exists. Adding it as INVISIBLE keeps it
        // out of sight during playback.
        if(rewardName != null && !rewardName.isEmpty()) {
            setupRewardText();
            rootLayout.addView(rewardTextLayout);
            rewardTextLayout.setVisibility(View.INVISIBLE);
        }
        viewPager.setVisibility(View.GONE);
        setupVideoPlayer();
        videoPlayer.start(videoUri, duration);
        videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                onCompleteOrSkip();
            }
        });

        videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
            @Override
            public void onSkip() {
                onCompleteOrSkip();
            }
        });
    }

    protected void onCompleteOrSkip(){
        hideVideoView();
        // Changes the existing params object in place, so the pager area can take the space the
        // video left once the pager returns.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)carouselAndVideoLayout.getLayoutParams();
        params.weight = 1;
        rewardTextLayout.setVisibility(View.VISIBLE);
    }

    public void setRewardedTextViewHeight(int height){
        // The stored height is twice the argument times scaleFactor. For example, 20 at
        // scaleFactor 2 gives 80, which is applied to the text view at once.
        this.rewardTextHeight = 2 * height * scaleFactor;
        updateRewardTextLayoutParams();
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    public boolean isRewardedVideoShown(){
        // The rewarded video counts as shown exactly while the player's view is VISIBLE.
        // hideVideoView sets it GONE.
        return videoPlayer.getView().getVisibility() == View.VISIBLE;
    }

    public void showEndCard(){
        hideVideoView();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)carouselAndVideoLayout.getLayoutParams();
        params.weight = 1;
    }

    @Override
    public void removeReferences() {
        // Clears this class's own views before the parent releases its references.
        rewardTextLayout = null;
        rootLayout = null;
        super.removeReferences();
    }
}
