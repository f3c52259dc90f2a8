/*
 * Builds an EGL context with a 1x1 offscreen surface and makes it current on the thread that runs
 * the constructor. It then creates a drawer, so that thread must be the one that draws.
 */
package app.render;

import com.serenegiant.opengl.EGLBase;
import com.serenegiant.opengl.GLDrawer2D;

/**
 * The GL objects of a controller's thread: the EGL context, a small current surface and the
 * drawer. Created and released by RendererReleaseTask on that thread.
 */
public final class CaptureGlContext {
	public EGLBase egl;
	public EGLBase.IEglSurface eglSurface;
	public GLDrawer2D drawer;

	public CaptureGlContext(final ImageCaptureController controller) {
		egl = EGLBase.createFrom(null, 2, false, 0, false);
		eglSurface = egl.createOffscreen(1, 1);
		// The drawer is built after makeCurrent, so it is created while this context is current.
		eglSurface.makeCurrent();
		drawer = new GLDrawer2D(true);
	}
}
