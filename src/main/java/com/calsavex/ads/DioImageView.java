/*
 * Extends ImageView so that, below Android 19, the measured size follows the drawable's aspect
 * ratio when adjust-view-bounds is on; from 19 up, or with no drawable, it defers to ImageView's
 * own measuring. setAdjustViewBounds records the flag in adjustBounds so onMeasure can read it. It
 * also offers a rounded framed background and a Y-axis flip animation.
 */
package com.calsavex.ads;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

/**
 * Image view that respects image's aspect ratio for all Android versions - like setAdjustBounds() does in v19+
 */
public class DioImageView extends ImageView {
	boolean adjustBounds;

	public DioImageView(Context context) {
		super(context);
	}

	/**
	 * Walks up ViewGroup ancestors; inside one that delays child pressed state, onMeasure uses the
	 * ratio size without clamping it to the spec.
	 */
	private boolean hasDelayingParent() {
		ViewParent parent = getParent();

		while (parent != null && parent instanceof ViewGroup) {
			if (Build.VERSION.SDK_INT >= 14 && ((ViewGroup) parent).shouldDelayChildPressedState()) {
				return true;
			}
			parent = parent.getParent();
		}

		return false;
	}

	public void setRoundFrame() {
		// Radius 18, stroke 5 and padding 15 are raw pixels, not dp; below API 16 nothing changes.
		if (Build.VERSION.SDK_INT >= 16) {
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setCornerRadius(18);
			gradientDrawable.setColor(Color.WHITE);
			gradientDrawable.setStroke(5, Color.DKGRAY);
			setBackground(gradientDrawable);
			setPadding(15, 15, 15, 15);
		}
	}

	public void rotate() {
		if (Build.VERSION.SDK_INT >= 11) {
			// Turns from 270 to 360 degrees over 1000 ms, easing at both ends.
			ObjectAnimator animation = ObjectAnimator.ofFloat(this, "rotationY", 270f, 360f);
			animation.setDuration(1000);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();
		}
	}

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		adjustBounds = adjustViewBounds;
		super.setAdjustViewBounds(adjustViewBounds);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (Build.VERSION.SDK_INT >= 19) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (adjustBounds) {
			int iWidth = d.getIntrinsicWidth();
			int iHeight = d.getIntrinsicHeight();
			int heightSize;
			int widthSize;

			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			widthSize = MeasureSpec.getSize(widthMeasureSpec);

			boolean widthGreat = false;
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			widthGreat = (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY);
			if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
				// For example, an exact height of 200 with a 300x150 drawable gives width 400,
				// then clamped to the available width unless a delaying parent exists.
				int width = heightSize * iWidth / iHeight;
				if (hasDelayingParent()) {
				  setMeasuredDimension(width, heightSize);
				} else {
          setMeasuredDimension(Math.min(width, widthSize),
                  Math.min(heightSize, heightSize));
        }
			} else if (widthGreat) {
				// For example, an exact width of 300 with a 100x50 drawable gives height 150,
				// clamped to the height spec size unless a delaying parent exists.
				int height = widthSize * iHeight / iWidth;
				if (hasDelayingParent()) {
          setMeasuredDimension(widthSize, height);
        } else {
          setMeasuredDimension(Math.min(widthSize, widthSize),
                  Math.min(height, heightSize));
        }
			}
			else {
				// Both or neither dimension exact leaves nothing to derive from the ratio.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
