/*
 * Stores a requested width-to-height ratio and, in onMeasure, shrinks one side of the offered
 * space so the area inside the padding matches it. While no positive ratio is set, measuring is
 * left entirely to TextureView.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView whose measured size keeps the requested ratio, like AspectRatioSurfaceView.
 */
public class AspectRatioTextureView extends TextureView implements IAspectRatioView {
	/**
	 * -1 means unset; onMeasure acts only on values above zero, so 0 also turns the ratio off.
	 */
	private double mRequestedAspect = -1.0;

	public AspectRatioTextureView(final Context context) {
		this(context, null, 0);
	}

	public AspectRatioTextureView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAspectRatio(final double aspect) {
		if (aspect < 0.0d) {
			throw new IllegalArgumentException();
		}
		// Near-equal values are ignored, so repeating the same ratio doesn't trigger a new layout.
		if (Math.abs(mRequestedAspect - aspect) > 0.000001f) {
			mRequestedAspect = aspect;
			// Posted to the main looper, so the setter can be called from any thread.
			new Handler(Looper.getMainLooper()).post(this::requestLayout);
		}
	}

	@Override
	public void setAspectRatio(final int width, final int height) {
		// For example, 1920 and 1080 give about 1.778.
		setAspectRatio(width / (double) height);
	}

	@Override
	public double getAspectRatio() {
		return mRequestedAspect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0.0d) {
			final int paddingW = getPaddingLeft() + getPaddingRight();
			final int paddingH = getPaddingTop() + getPaddingBottom();
			int width = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
			int height = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
			// Within 1 % of the ratio the size is left alone; otherwise the longer side shrinks.
			final double aspectDiff = mRequestedAspect / ((double) width / height) - 1.0d;
			if (Math.abs(aspectDiff) > 0.01) {
				// A ratio of 16/9 in 1000×1000 gives a diff of about 0.78, so the height becomes
				// 562. A ratio of 4/3 in 1000×500 gives about -0.33, so the width becomes 666.
				if (aspectDiff > 0) {
					height = (int) (width / mRequestedAspect);
				} else {
					width = (int) (height * mRequestedAspect);
				}
				// EXACTLY pins the adjusted size, with padding added back, so TextureView measures
				// to exactly that size.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + paddingW, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + paddingH, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
