// Stand-in for the GL renderer library's EGL wrapper: contexts and surfaces are plain objects that track their size and which one is current.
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
	public final int maxClientVersion;
	public boolean released;

	private EGLBase(final int maxClientVersion) {
		this.maxClientVersion = maxClientVersion;
	}

	public static EGLBase createFrom(final IContext sharedContext, final int maxClientVersion,
		final boolean withDepthBuffer, final int stencilBits, final boolean isRecordable) {
		return new EGLBase(maxClientVersion);
	}

	public IContext getContext() {
		return context;
	}

	public IEglSurface createOffscreen(final int width, final int height) {
		return new EglSurface(width, height, null);
	}

	public IEglSurface createFromSurface(final Object surface) {
		return new EglSurface(0, 0, surface);
	}

	public void release() {
		released = true;
	}

	public static IEglSurface getCurrent() {
		return current;
	}

	/** An offscreen of the given size, or a window surface over a Surface or SurfaceTexture. */
	public static final class EglSurface implements IEglSurface {
		public final int width;
		public final int height;
		public final Object surface;
		public int swapCount;
		public boolean released;

		EglSurface(final int width, final int height, final Object surface) {
			this.width = width;
			this.height = height;
			this.surface = surface;
		}

		@Override
		public void makeCurrent() {
			if (released) throw new IllegalStateException("surface already released");
			current = this;
		}

		@Override
		public void swap() {
			swapCount++;
		}

		@Override
		public void release() {
			released = true;
			if (current == this) current = null;
		}
	}
}
