// Stand-in for the GL renderer library's 2D drawer: keeps the matrix; drawing needs no GPU here.
package com.serenegiant.opengl;

import android.opengl.Matrix;

public final class GLDrawer2D {
	public final boolean isOES;
	public final float[] mvpMatrix = new float[16];
	public boolean released;

	public GLDrawer2D(final boolean isOES) {
		this.isOES = isOES;
		Matrix.setIdentityM(mvpMatrix, 0);
	}

	public void setMvpMatrix(final float[] matrix, final int offset) {
		System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
	}

	public void draw(final int texId, final float[] texMatrix, final int offset) {
		// Draws nothing and ignores texId and texMatrix, unlike the library's drawer, which
		// renders the texture with GLES; only the release check remains.
		if (released) throw new IllegalStateException("drawer already released");
	}

	public void release() {
		released = true;
	}
}
