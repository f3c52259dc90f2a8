/*
 * Keeps the options in a Bundle. clone copies the bundle as well, so putting values into a clone
 * does not change the original's bundle.
 */
package app.render;

import android.os.Bundle;

/**
 * Still-capture options: imageCapture.jpegCompressionQuality and imageCapture.captureStrategy.
 */
public final class CaptureSettings implements Cloneable {
	public Bundle bundle = new Bundle();

	@Override
	public final Object clone() {
		try {
			final CaptureSettings clone = (CaptureSettings) super.clone();
			clone.bundle = (Bundle) bundle.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
