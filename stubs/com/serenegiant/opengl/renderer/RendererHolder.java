// Stand-in for the GL renderer library's holder: only its mirror-matrix helper is called.
package com.serenegiant.opengl.renderer;

import android.opengl.Matrix;

public final class RendererHolder {
	public static final int MIRROR_NORMAL = 0;
	public static final int MIRROR_HORIZONTAL = 1;
	public static final int MIRROR_VERTICAL = 2;
	public static final int MIRROR_BOTH = 3;

	private RendererHolder() {
	}

	/**
	 * Flips a 4x4 matrix: 1 mirrors left-right, 2 up-down, 3 both, 0 leaves it.
	 */
	public static void setMirrorMode(final float[] matrix, final int mirror) {
		final boolean flipX = mirror == MIRROR_HORIZONTAL || mirror == MIRROR_BOTH;
		final boolean flipY = mirror == MIRROR_VERTICAL || mirror == MIRROR_BOTH;
		if (flipX || flipY) {
			Matrix.scaleM(matrix, 0, flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, 1.0f);
		}
	}
}
