package com.calsavex.ads.ads.components;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

public class CustomVideoView extends SurfaceView {
    private int videoWidth, videoHeight;
    private final AudioManager audioManager;

    public CustomVideoView(@NonNull Context context) {
        super(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Focus is requested and abandoned with a null listener, so focus changes caused by other apps
     * are not reported here.
     */
    public void changeAudioFocus(boolean requestFocus) {
        if (requestFocus) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        else {
            audioManager.abandonAudioFocus(null);
        }
    }

    public void setVideoSize(int width, int height) {
        // Layout is requested only when the size actually changes, so repeated callbacks with the
        // same size cost nothing.
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // While the video size is still 0, the view takes whatever size the parent offers, or 0
        // when the parent leaves it unspecified.
        int videoWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int videoHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);

        if (this.videoWidth > 0 && this.videoHeight > 0)
        {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)
            {
                // the size is fixed
                videoWidth = widthSize;
                videoHeight = heightSize;

                // for compatibility, we adjust size based on aspect ratio
                if (this.videoWidth * videoHeight < videoWidth * this.videoHeight) {
                    videoWidth = videoHeight * this.videoWidth / this.videoHeight;
                } else if (this.videoWidth * videoHeight > videoWidth * this.videoHeight) {
                    videoHeight = videoWidth * this.videoHeight / this.videoWidth;
                }
            }
            else if (widthMode == MeasureSpec.EXACTLY)
            {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                videoWidth = widthSize;
                // Integer division truncates, so width 1080 with a 1920x1080 video gives 607, not
                // 607.5.
                videoHeight = widthSize * this.videoHeight / this.videoWidth;
                // Clamping keeps the width as it is, so the aspect ratio is not preserved in this
                // case.
                if (heightMode == MeasureSpec.AT_MOST && videoHeight > heightSize) {
                    // couldn't match aspect ratio within the constraints
                    videoHeight = heightSize;
                }
            }
            else if (heightMode == MeasureSpec.EXACTLY)
            {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                videoHeight = heightSize;
                videoWidth = heightSize * this.videoWidth / this.videoHeight;
                if (widthMode == MeasureSpec.AT_MOST && videoWidth > widthSize) {
                    // couldn't match aspect ratio within the constraints
                    videoWidth = widthSize;
                }
            }
            else
            {
                // neither the width nor the height are fixed, try to use actual video size
                videoWidth = this.videoWidth;
                videoHeight = this.videoHeight;
                if (heightMode == MeasureSpec.AT_MOST && videoHeight > heightSize)
                {
                    // too tall, decrease both width and height
                    videoHeight = heightSize;
                    videoWidth = heightSize * this.videoWidth / this.videoHeight;
                }
                // This runs after the height clamp, so a width clamp may shrink the height again,
                // and both limits hold at the end.
                if (widthMode == MeasureSpec.AT_MOST && videoWidth > widthSize)
                {
                    // too wide, decrease both width and height
                    videoWidth = widthSize;
                    videoHeight = widthSize * this.videoHeight / this.videoWidth;
                }
            }
        }

        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
