package app.render;

import app.ui.RecordingCallback;
import result.CaptureResult;

/**
 * A still picture asked of a pipeline: owner's executor writes it, token is the JPEG quality,
 * targetView gets the saved report and callback any error.
 */
public final class CaptureRequest {
	public final PermissionRequester owner;
	public final int token;
	public final CaptureResult options;
	public final RecordingCallback targetView;
	public final RecordingCallback callback;

	public CaptureRequest(final PermissionRequester owner, final int token, final CaptureResult options,
			final RecordingCallback targetView, final RecordingCallback callback) {
		this.owner = owner;
		this.token = token;
		this.options = options;
		this.targetView = targetView;
		this.callback = callback;
	}
}
