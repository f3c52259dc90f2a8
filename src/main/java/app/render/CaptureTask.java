/*
 * Runs on an executor: it fills an ARGB_8888 bitmap from the frame's bytes, creates the parent
 * folder, compresses the bitmap to JPEG at the given quality and reports through the callback.
 * Every path ends in exactly one report. The bitmap is recycled however the method exits.
 */
package app.render;

import android.graphics.Bitmap;

import app.ui.RecordingCallback;
import result.CaptureResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes one frame as a JPEG to the output file, then reports it saved (UiPostTask) or failed
 * (DeferredTask: kind 0 the file, kind 1 the encoding).
 */
public final class CaptureTask implements Runnable {
	public final ImageFrame frame;
	public final int quality;
	public final CaptureResult options;
	public final RecordingCallback callback;

	public CaptureTask(final ImageFrame frame, final int quality, final CaptureResult options, final RecordingCallback callback) {
		this.frame = frame;
		this.quality = quality;
		this.options = options;
		this.callback = callback;
	}

	@Override
	public final void run() {
		final File file = options.file;
		final Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
		try {
			// The frame must hold width × height × 4 bytes, laid out as ImageFrame describes.
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.data));
			final File dir = file.getParentFile();
			if (dir != null) {
				// The mkdirs result is ignored; if the folder can't be made, opening the stream
				// throws, and that is reported as a write failure.
				dir.mkdirs();
			}
			final boolean encoded;
			// try-with-resources closes the stream before the encode result is checked.
			try (FileOutputStream out = new FileOutputStream(file)) {
				encoded = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			if (!encoded) {
				new DeferredTask(1, callback, "Failed to encode the picture", null, 1).run();
				return;
			}
		} catch (IOException e) {
			new DeferredTask(0, callback, "Failed to write " + file + ": " + e.getMessage(), e, 0).run();
			return;
		} finally {
			// Runs on the early returns too, so the bitmap is always recycled after its single
			// use.
			bitmap.recycle();
		}
		// Reached only when writing and encoding both succeeded.
		new UiPostTask(callback, null, 0).run();
	}
}
