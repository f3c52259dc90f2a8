/*
 * One class serves two paths with separate fields. request() checks the collected permissions and,
 * if any is missing, hands the full and missing lists to the shared EncodedFrame interceptor.
 * handleResult() posts a capture task to the render pipeline's GL thread. rendererRef, settings
 * and executor must be set before capturing. release() shuts the executor down, so no capture
 * should come after it.
 */
package app.render;

import android.app.Activity;
import android.os.Handler;

import app.permission.PermissionResultCallback;
import app.permission.PermissionUtils;
import app.ui.RecordingCallback;
import app.util.TaskRunnable;
import result.CaptureResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Two roles. Built with an activity it requests runtime permissions; built by CameraSession it is
 * the default still-capture strategy, reading the frame from the render pipeline.
 */
public final class PermissionRequester implements ResultHandler {
	// Permission request role.
	public final Activity activity;
	public final ArrayList<String> permissions = new ArrayList<>();

	// Still-capture role.
	public WeakReference<ImageCaptureController> rendererRef;
	public CaptureSettings settings;
	public Handler mainHandler;
	public ExecutorService executor;

	public PermissionRequester(final Activity activity) {
		this.activity = activity;
	}

	public PermissionRequester() {
		this(null);
	}

	public final PermissionRequester addPermission(final String permission) {
		// Duplicates are skipped, so each permission is requested once.
		if (!permissions.contains(permission)) {
			permissions.add(permission);
		}
		return this;
	}

	/**
	 * Granted permissions answer at once; otherwise the host's interceptor asks for them.
	 */
	public final void request(final PermissionResultCallback callback) {
		// If every permission is already granted, the callback answers true at once and no dialog
		// appears.
		if (PermissionUtils.isGroupGranted(activity, permissions)) {
			callback.onGranted(true);
			return;
		}
		// Collects just the permissions not granted yet.
		final ArrayList<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			if (!PermissionUtils.isPermissionGranted(activity, permission)) {
				denied.add(permission);
			}
		}
		// Uses the shared instance once one exists; otherwise a throwaway interceptor does the
		// request.
		final EncodedFrame interceptor = EncodedFrame.instance != null ? EncodedFrame.instance : new EncodedFrame();
		// Passes a copy, so later addPermission calls don't change a request already in flight.
		interceptor.requestPermissions(activity, new ArrayList<>(permissions), denied, false, callback);
	}

	@Override
	public final void release() {
		executor.shutdown();
	}

	/**
	 * Queues the capture on the pipeline's GL thread; the JPEG is written on this strategy's
	 * executor.
	 */
	@Override
	public final void handleResult(final CaptureResult result, final RecordingCallback callback) {
		// Held weakly, so a controller that has been collected or cleared yields an error message
		// instead of a capture.
		final ImageCaptureController controller = rendererRef.get();
		if (controller == null) {
			callback.postMessage("Camera is released");
			return;
		}
		// Without the key, the quality is 95.
		final int quality = settings.bundle.getInt("imageCapture.jpegCompressionQuality", 95);
		controller.post(new TaskRunnable(controller, 4, new CaptureRequest(this, quality, result, callback, callback)));
	}
}
