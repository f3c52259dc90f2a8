/*
 * Copies the source's current texture into RGBA bytes. It draws the texture into its own offscreen
 * EGL surface, reads the pixels back, and then makes the source's context current again. The pixel
 * buffer and surface are kept between calls and rebuilt only when the capture size changes.
 * captureImageData must run on the thread that owns the source's GL context, because it switches
 * contexts and calls GLES20 directly.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.serenegiant.opengl.EGLBase;
import com.serenegiant.opengl.GLDrawer2D;
import com.serenegiant.opengl.renderer.RendererHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ImageCapturer {
	public final CaptureConfig source;
	public ByteBuffer pixelBuffer;
	public EGLBase.IEglSurface eglSurface;
	public EGLBase egl;
	public GLDrawer2D drawer;
	// キャプチャ用オフスクリーンの幅と高さ
	public int width = -1, height = -1;

	/**
	 * キャプチャ用のEGLオフスクリーンと描画用オブジェクトを初期化する
	 */
	public ImageCapturer(final CaptureConfig source) {
		pixelBuffer = null;
		this.source = source;
		egl = EGLBase.createFrom(source.getContext(), 3, false, 0, false);
		eglSurface = egl.createOffscreen(CaptureConfig.getInitialWidth(source), CaptureConfig.getInitialHeight(source));
		drawer = new GLDrawer2D(true);
	}

	/**
	 * 現在のテクスチャをオフスクリーンに描画して画像データとして読み出す。幅か高さが0のときはnullを返す。
	 */
	public ImageFrame captureImageData() {
		ImageFrame frame = null;
		// The buffer and surface are rebuilt when missing or when the stored size differs from the
		// source's current size; the new size comes from the capture width and height.
		if ((this.pixelBuffer == null) || (width != CaptureConfig.getCurrentWidth(source)) || (height != CaptureConfig.getCurrentHeight(source))) {
			width = CaptureConfig.getCaptureWidth(source);
			height = CaptureConfig.getCaptureHeight(source);
			// Four bytes per RGBA pixel; for example 640 x 480 gives 1,228,800 bytes.
			this.pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
			this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// The old surface is released before one is made at the new size.
			if (eglSurface != null) {
				eglSurface.release();
				eglSurface = null;
			}
			eglSurface = egl.createOffscreen(width, height);
		}
		if ((width > 0) && (height > 0)) {    // 現在のOpenGL|ESコンテキストをバックバッファに描画します.
            // Copied so the multiply below cannot modify the source's own matrix.
            final float[] tex_matrix = Arrays.copyOf(CaptureConfig.getMvpMatrix(source), 16);
            final float[] mirror_matrix = new float[16];
            Matrix.setIdentityM(mirror_matrix, 0);
            RendererHolder.setMirrorMode(mirror_matrix, RendererHolder.MIRROR_VERTICAL);
            // A vertical flip is pre-multiplied, because glReadPixels starts at the lower-left
            // corner; drawing flipped makes the buffer's first row the image's top row.
            Matrix.multiplyMM(tex_matrix, 0, mirror_matrix, 0, tex_matrix, 0);
			drawer.setMvpMatrix(tex_matrix, 0);
			eglSurface.makeCurrent();
			drawer.draw(CaptureConfig.getTexId(source), CaptureConfig.getTexMatrix(source), 0);
			eglSurface.swap();
			// glReadPixelsでバックバッファの内容をByteBufferに読み出す
			this.pixelBuffer.clear();
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
			// glesコンテキストを元に戻す。
			source.makeCurrent();
			// The bytes are copied out, so the returned frame does not share the reused direct
			// buffer; rewind is needed because get reads from the current position.
			final byte[] bytes = new byte[this.pixelBuffer.capacity()];
			this.pixelBuffer.rewind();
			this.pixelBuffer.get(bytes);
			frame = new ImageFrame();
			frame.data = bytes;
			frame.width = width;
			frame.height = height;
		} else {
			// On zero size no frame is built, and the method returns null.
			Log.w("r", "#captureImageData:unexpectedly width/height is zero");
		}
		return frame;
	}
}
