/*
 * Reads the camera of a weakly held session and copies its current frame into an ImageFrame on the
 * caller's thread. The JPEG is then written by CaptureTask on the executor. prepare() must run
 * after frameSize is set, because handleResult refuses to capture until it has. release() clears
 * that flag and shuts the executor down.
 */
package app.render;

import android.graphics.Bitmap;
import android.os.Handler;

import app.ui.RecordingCallback;
import result.CaptureResult;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Still-capture strategy 1: takes the camera's current preview frame instead of reading the GL
 * pipeline, and writes it on its own executor.
 */
public final class PreviewCapture implements ResultHandler {
	public WeakReference<CameraSession> sessionRef;
	public CaptureSettings settings;
	public Size frameSize;
	public Handler mainHandler;
	public ExecutorService executor;
	public boolean prepared;

	/** Ready once there is a frame size to capture at. */
	public final void prepare() {
		// A null frameSize or a non-positive side leaves prepared false.
		prepared = frameSize != null && frameSize.width > 0 && frameSize.height > 0;
	}

	@Override
	public final void release() {
		prepared = false;
		executor.shutdown();
	}

	@Override
	public final void handleResult(final CaptureResult result, final RecordingCallback callback) {
		final CameraSession session = sessionRef.get();
		final UVCCamera camera = session != null ? session.camera : null;
		// A missing session, a missing camera or an unprepared state all give a null bitmap and
		// the same single message.
		final Bitmap bitmap = prepared && camera != null ? camera.getFrame() : null;
		if (bitmap == null) {
			callback.postMessage("Not bound to a Camera");
			return;
		}
		final ImageFrame frame = new ImageFrame();
		frame.width = bitmap.getWidth();
		frame.height = bitmap.getHeight();
		// Four bytes per pixel, as ImageFrame expects; for example, 640×480 needs 1,228,800 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(frame.width * frame.height * 4);
		bitmap.copyPixelsToBuffer(buffer);
		// The pixels are already copied, so the bitmap can be freed before the write happens off
		// this thread.
		bitmap.recycle();
		frame.data = buffer.array();
		final int quality = settings.bundle.getInt("imageCapture.jpegCompressionQuality", 95);
		executor.execute(new CaptureTask(frame, quality, result, callback));
	}
}
