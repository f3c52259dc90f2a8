/*
 * A SurfaceView that keeps a requested width-to-height ratio. setAspectRatio stores the ratio and
 * posts requestLayout to the main thread, and onMeasure then shrinks one side of the offered space
 * so the content area matches. Until a ratio above zero is set, measuring is left entirely to
 * SurfaceView.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**縦横比を指定可能なSurfaceView*/
public class AspectRatioSurfaceView extends SurfaceView implements IAspectRatioView {
	private static final boolean DEBUG = false;
	private static final String TAG = "AspectRatioSurfaceView";

	/**
	 * -1 means no ratio has been set, and getAspectRatio returns it as is.
	 */
	private double mRequestedAspect = -1.0;

	public AspectRatioSurfaceView(final Context context) {
		this(context, null, 0);
	}

	public AspectRatioSurfaceView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAspectRatio(final double aspect) {
		// Negative ratios throw; zero is stored, but onMeasure ignores it.
		if (aspect < 0.0d) {
			throw new IllegalArgumentException();
		}
		// A value is stored and a relayout posted only when it differs beyond this tolerance, so
		// repeating the same ratio does nothing. Posting lets callers on any thread use this.
		boolean requestLayout = Math.abs(mRequestedAspect - aspect) > 0.000001f;
		if (requestLayout) {
			mRequestedAspect = aspect;
			// ビューのサイズ関係の処理をUIスレッドで実行
			new Handler(Looper.getMainLooper()).post(() -> requestLayout());
		}
	}

	@Override
	public void setAspectRatio(final int width, final int height) {
		// Casting height avoids integer division, e.g. 640 and 480 give 1.333 rather than 1.
		setAspectRatio(width / (double)height);
	}

	@Override
	public double getAspectRatio() {
		return mRequestedAspect;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0.0d) {
			int W = MeasureSpec.getSize(widthMeasureSpec);
			int H = MeasureSpec.getSize(heightMeasureSpec);
			final int paddingW = getPaddingLeft() + getPaddingRight();
			final int paddingH = getPaddingTop() + getPaddingBottom();
			W = W - paddingW;
			H = H - paddingH;
			final double viewAspectRatio = (double)W / H;
			// aspectDiff above zero means the space is too tall for the ratio, so height shrinks;
			// otherwise width shrinks. Example: 1000x1000 content with ratio 16/9 gives a diff of
			// 0.78, so H becomes 562 and W stays 1000. Within 1%, the specs are left untouched.
			final double aspectDiff = mRequestedAspect / viewAspectRatio - 1.0d;
			if (Math.abs(aspectDiff) > 0.01) {
				if (aspectDiff > 0) {
					// width
					H = (int)(W / mRequestedAspect);
				} else {
					// height
					W = (int)(H * mRequestedAspect);
				}
				// Padding is added back so the content area, not the outer bounds, matches the
				// ratio, and both specs become EXACTLY.
				H = H + paddingH;
				W = W + paddingW;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
