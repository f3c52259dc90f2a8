/*
 * Gives ImageCapturer its view of an ImageCaptureController: the EGL context, the frame size, a
 * fixed texture id and the transform matrices. acquire creates the capturer on first use and keeps
 * it. getContext and makeCurrent need the controller's glContext to exist, and acquire checks for
 * it before capturing. The static getters all read the owner's current values when they are
 * called.
 */
package app.render;

import android.opengl.Matrix;

import com.serenegiant.opengl.EGLBase;

/**
 * What ImageCapturer reads from the controller: the GL context, the frame size and the texture
 * with its matrices. acquire() captures the current frame on the GL thread.
 */
public final class CaptureConfig {
	/**
	 * getTexId returns this fixed id whatever source is passed.
	 */
	public static final int TEXTURE_ID = 1;

	public final ImageCaptureController owner;
	public final float[] texMatrix = new float[16];
	public ImageCapturer capturer;

	public CaptureConfig(final ImageCaptureController owner) {
		this.owner = owner;
		// The texture matrix starts as the identity, and nothing here changes it.
		Matrix.setIdentityM(texMatrix, 0);
	}

	public final EGLBase.IContext getContext() {
		return owner.glContext.egl.getContext();
	}

	public final void makeCurrent() {
		owner.glContext.eglSurface.makeCurrent();
	}

	/**
	 * The current frame; throws when the GL context is not up or the frame is empty.
	 */
	public final ImageFrame acquire() {
		if (owner.glContext == null) {
			throw new IllegalStateException("Renderer is not ready");
		}
		if (capturer == null) {
			// The capturer is created on first use and reused for later captures.
			capturer = new ImageCapturer(this);
		}
		final ImageFrame frame = capturer.captureImageData();
		if (frame == null) {
			throw new IllegalStateException("Failed to capture the frame");
		}
		return frame;
	}

	/**
	 * The initial, current and capture sizes all read the owner's width and height when called, so
	 * all three pairs are always equal.
	 */
	public static int getInitialWidth(final CaptureConfig source) {
		return source.owner.width;
	}

	public static int getInitialHeight(final CaptureConfig source) {
		return source.owner.height;
	}

	public static int getCurrentWidth(final CaptureConfig source) {
		return source.owner.width;
	}

	public static int getCurrentHeight(final CaptureConfig source) {
		return source.owner.height;
	}

	public static int getCaptureWidth(final CaptureConfig source) {
		return source.owner.width;
	}

	public static int getCaptureHeight(final CaptureConfig source) {
		return source.owner.height;
	}

	/** The model-view-projection matrix with the pipeline's rotation applied. */
	public static float[] getMvpMatrix(final CaptureConfig source) {
		// A new array is returned on each call, so callers may change it.
		final float[] mvp = new float[16];
		Matrix.setIdentityM(mvp, 0);
		// rotateM takes degrees around the z axis. Example: a rotation of 90 turns the frame a
		// quarter turn in the image plane.
		Matrix.rotateM(mvp, 0, source.owner.rotation, 0.0f, 0.0f, 1.0f);
		return mvp;
	}

	public static int getTexId(final CaptureConfig source) {
		return TEXTURE_ID;
	}

	public static float[] getTexMatrix(final CaptureConfig source) {
		return source.texMatrix;
	}
}
