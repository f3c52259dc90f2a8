// Stand-in for the GL renderer library's holder callback: tells the owner about the primary surface and frames.
package com.serenegiant.opengl.renderer;

import android.view.Surface;

public interface RendererHolderCallback {
	void onPrimarySurfaceCreate(Surface surface);

	void onFrameAvailable();

	void onPrimarySurfaceDestroy();
}
