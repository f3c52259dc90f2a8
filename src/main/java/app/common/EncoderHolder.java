/*
 * Wraps a recorder listener as a plain Object so that it can travel inside a posted TaskRunnable;
 * it holds nothing else.
 */
package app.common;

/**
 * Carries a recorder's listener to the main thread, where TaskRunnable kind 6 reports the saved
 * result to it.
 */
public final class EncoderHolder {
	public final Object audioEncoderListener;

	public EncoderHolder(final Object audioEncoderListener) {
		this.audioEncoderListener = audioEncoderListener;
	}
}
