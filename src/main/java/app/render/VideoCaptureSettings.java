/*
 * Keeps the video options in a Bundle. clone copies the bundle as well, so putting values into a
 * clone does not change the original's bundle.
 */
package app.render;

import android.os.Bundle;

/**
 * Video capture options: imageCapture.bitRate, imageCapture.recordingFrameRate,
 * imageCapture.intraFrameInterval.
 */
public final class VideoCaptureSettings implements Cloneable {
	public Bundle bundle = new Bundle();

	@Override
	public final Object clone() {
		try {
			final VideoCaptureSettings clone = (VideoCaptureSettings) super.clone();
			clone.bundle = (Bundle) bundle.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
