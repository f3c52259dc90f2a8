/*
 * Holds the thread-name prefix constant; the private constructor stops anyone making an instance.
 */
package app.render;

/**
 * Names shared by the capture threads.
 */
public final class CaptureDefaults {
	/** Prefix of the preview-capture threads. */
	public static final String threadPrefix = "P";

	private CaptureDefaults() {
	}
}
