/*
 * Receives the render pipeline's callbacks for one CameraSession. Frames and surface destruction
 * are ignored; only primary-surface creation acts, restarting the preview when the session was
 * previewing.
 */
package app.render;

import android.view.Surface;

import com.serenegiant.opengl.renderer.RendererHolderCallback;

public final class RendererCallback implements RendererHolderCallback {
	public final CameraSession session;

	public RendererCallback(CameraSession session) {
		this.session = session;
	}

	@Override
	public final void onFrameAvailable() { }

	@Override
	public final void onPrimarySurfaceCreate(Surface surface) {
		if (session.previewing) {
			// restart the preview once the primary surface exists again
			session.startPreview();
		}
	}

	@Override
	public final void onPrimarySurfaceDestroy() {
	}
}
