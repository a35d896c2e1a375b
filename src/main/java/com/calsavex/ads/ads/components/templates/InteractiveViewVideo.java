/*
 * Extends the carousel with a video player that plays inside carouselAndVideoLayout in place of
 * the pager. startVideo hides the pager, renders and starts the player, and registers completion
 * and skip listeners. Both listeners call hideVideoView, which stops playback, hides the player
 * view and shows the pager again.
 */
package com.calsavex.ads.ads.components.templates;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.calsavex.ads.ads.components.VideoPlayer;

public class InteractiveViewVideo extends InteractiveViewCarousel{

    public InteractiveViewVideo(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context, layoutInLandscape, creativesOrientation);

        this.videoPlayer = new VideoPlayer();
    }

    @Override
    protected void setupVideoPlayer(){
        videoPlayer.render(mainLayout.getContext());
        setLayoutParamsForVideoPlayer();
        carouselAndVideoLayout.addView(videoPlayer.getView());
    }

    @Override
    protected void setLayoutParamsForVideoPlayer(){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
    }

    @Override
    public void startVideo(double duration){
        // Without a video URI nothing is shown or played, and the pager stays visible.
        if(videoUri == null) return;
        viewPager.setVisibility(View.GONE);
        setupVideoPlayer();
        videoPlayer.start(videoUri, duration);
        videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                hideVideoView();
            }
        });

        videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
            @Override
            public void onSkip() {
                hideVideoView();
            }
        });
    }

    @Override
    public void stopVideo(){
        hideVideoView();
    }

    protected void hideVideoView(){
        videoPlayer.stop();
        videoPlayer.getView().setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    public VideoPlayer getVideoPlayer(){
        return videoPlayer;
    }

    protected void updateMainLayout(){
        super.updateMainLayout();
        // The parent just built a new pager, visible by default. While the video still shows, the
        // pager is hidden again so the two do not overlap.
        if(videoPlayer.getView().getVisibility() == View.VISIBLE){
            viewPager.setVisibility(View.GONE);
        }
    }
}
