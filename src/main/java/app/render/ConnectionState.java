package app.render;

import android.os.Bundle;

/**
 * Video capture options: imageCapture.bitRate, imageCapture.recordingFrameRate,
 * imageCapture.intraFrameInterval.
 */
public final class ConnectionState implements Cloneable {
	public Bundle bundle = new Bundle();

	@Override
	public final Object clone() {
		try {
			final ConnectionState clone = (ConnectionState) super.clone();
			clone.bundle = (Bundle) bundle.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
