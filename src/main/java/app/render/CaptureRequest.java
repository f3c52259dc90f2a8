/*
 * Immutable bundle of everything a pipeline capture needs, handed as one object to the GL-thread
 * task: the strategy that owns the executor, the JPEG quality, the output options and the two
 * callbacks. PermissionRequester passes the same callback for both.
 */
package app.render;

import app.ui.RecordingCallback;
import result.CaptureResult;

/**
 * A still picture asked of a pipeline: owner's executor writes it, resultCallback
 * gets the saved report and callback any error.
 */
public final class CaptureRequest {
	public final PermissionRequester owner;
	public final int quality;
	public final CaptureResult options;
	public final RecordingCallback resultCallback;
	public final RecordingCallback callback;

	public CaptureRequest(final PermissionRequester owner, final int quality, final CaptureResult options,
			final RecordingCallback resultCallback, final RecordingCallback callback) {
		this.owner = owner;
		this.quality = quality;
		this.options = options;
		this.resultCallback = resultCallback;
		this.callback = callback;
	}
}
