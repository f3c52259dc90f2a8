/*
 * Contract for views that keep a ratio; the int form takes width and height.
 */
package com.serenegiant.widget;

/**
 * A view that keeps a requested width-to-height ratio when measured.
 */
public interface IAspectRatioView {
	void setAspectRatio(double aspect);

	void setAspectRatio(int width, int height);

	double getAspectRatio();
}
