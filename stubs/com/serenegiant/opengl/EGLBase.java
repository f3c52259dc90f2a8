// Stand-in for the GL renderer library's EGL wrapper: contexts and offscreen surfaces are plain objects that track their size and which one is current.
package com.serenegiant.opengl;

public final class EGLBase {
	public interface IContext {
	}

	public interface IEglSurface {
		void makeCurrent();

		void swap();

		void release();
	}

	/** The surface made current last, on any thread. */
	static volatile IEglSurface current;

	public final IContext context = new IContext() { };

	private EGLBase() {
	}

	public static EGLBase createFrom(final IContext sharedContext, final int maxClientVersion,
		final boolean withDepthBuffer, final int stencilBits, final boolean isRecordable) {
		// Every argument is ignored and no EGL display, context or config is created, unlike the
		// library, whose EGLBase sets up a real EGL context.
		return new EGLBase();
	}

	public IContext getContext() {
		return context;
	}

	public IEglSurface createOffscreen(final int width, final int height) {
		return new EglSurface(width, height);
	}

	public void release() {
	}

	/** An offscreen surface of the given size. */
	public static final class EglSurface implements IEglSurface {
		public final int width;
		public final int height;
		public boolean released;

		EglSurface(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void makeCurrent() {
			if (released) throw new IllegalStateException("surface already released");
			current = this;
		}

		/**
		 * No buffers are presented, unlike a real EGL surface, where swap posts the drawn frame.
		 */
		@Override
		public void swap() {
		}

		@Override
		public void release() {
			released = true;
			if (current == this) current = null;
		}
	}
}
