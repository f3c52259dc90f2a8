/*
 * A Runnable posted to the host's worker thread. It reads the host's device, settings and manager
 * when it runs, not when it is created.
 */
package app.render;

import android.hardware.usb.UsbDevice;

/**
 * One camera-state change on the host's worker thread: 0 apply the still-capture settings, 1 start
 * preview, 2 apply the preview settings, 3 stop recording, 4 apply the video settings, 5 release
 * everything, 6 stop preview. Without a manager, device or session each is a no-op.
 */
public final class CameraStateTask implements Runnable {
	public final UvcCameraHost host;
	public final int action;

	public CameraStateTask(final UvcCameraHost host, final int action) {
		this.host = host;
		this.action = action;
	}

	@Override
	public final void run() {
		final CameraDeviceManager manager = host.deviceManager;
		if (manager == null) return;
		// Actions 4 and 5 only need the manager, so they return before the device and session are
		// looked up.
		if (action == 4) {
			manager.videoSettings = (VideoCaptureSettings) host.videoSettings.clone();
			return;
		}
		if (action == 5) {
			// The manager field is cleared first, so tasks queued after this one find no manager
			// and return.
			host.deviceManager = null;
			manager.release();
			// quitSafely still runs the messages that are already due, then stops the looper, and
			// later posts are dropped.
			host.workerThread.quitSafely();
			return;
		}
		final UsbDevice device = host.device;
		final CameraSession session = device != null ? manager.getSession(device, false) : null;
		if (session == null) return;
		switch (action) {
			case 0:
				if (session.camera != null) {
					session.setCaptureSettings(host.captureSettings);
				}
				break;
			case 1:
				session.startPreview();
				break;
			case 2:
				session.applyPreviewSettings(host.settings);
				break;
			case 3:
				if (session.videoRecorder != null) {
					session.videoRecorder.stopRecording();
				}
				break;
			// Handles action 6 as well as any number not listed.
			default:
				// Uses the same lock that CameraDeviceManager.startSession holds while it opens
				// the camera.
				synchronized (CameraSession.class) {
					if (session.camera != null) {
						session.camera.stopPreview();
					}
					session.previewing = false;
				}
				break;
		}
	}
}
