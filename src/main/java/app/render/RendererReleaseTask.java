/*
 * Creates or tears down the GL state of an ImageCaptureController on the thread that runs it. Type
 * 0 releases the drawer, then the EGL surface after making it current, then the EGL context, and
 * clears glContext. Any other type builds a fresh CaptureGlContext for the controller.
 */
package app.render;

public final class RendererReleaseTask implements Runnable {
	public final int type;
	public final ImageCaptureController owner;

	public RendererReleaseTask(ImageCaptureController owner, int type) {
		this.type = type;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.type) {
			case 0: {
				ImageCaptureController controller = this.owner;
				CaptureGlContext glContext = controller.glContext;
				if (glContext != null) {
					if (glContext.drawer != null) {
						glContext.drawer.release();
						glContext.drawer = null;
					}
					if (glContext.eglSurface != null) {
						glContext.eglSurface.makeCurrent();
						glContext.eglSurface.release();
						glContext.eglSurface = null;
					}
					if (glContext.egl != null) {
						glContext.egl.release();
						glContext.egl = null;
					}
					controller.glContext = null;
				}
				break;
			}
			default: {
				ImageCaptureController controller = this.owner;
				controller.getClass();
				controller.glContext = new CaptureGlContext(controller);
			}
		}
	}
}
