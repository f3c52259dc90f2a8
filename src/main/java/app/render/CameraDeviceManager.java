/*
 * Bridges USB monitor events and the per-device camera sessions. USB permission granted through
 * open leads to onDeviceOpen, which creates a CameraSession for that device. startSession then
 * opens the camera and the render pipeline, and startRecording attaches an AudioEncodeTask. Each
 * manager registers itself in a static map under a unique key, so that resolveListener can find
 * its listener from the key alone. The sessions map is guarded by its own lock and clients by its
 * lock. release must come last, because it destroys the monitor and removes the key.
 */
package app.render;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.core.ContextHolder;
import app.ui.RecordingCallback;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.UVCParam;
import com.serenegiant.utils.UVCUtils;

import java.lang.ref.Reference;
import java.util.HashMap;

/**
 * Owns the USB monitor and one CameraSession per opened device. Monitor events go to the listener
 * that the activity sets in listenerRef.
 */
public final class CameraDeviceManager implements USBMonitor.OnDeviceConnectListener {
	/** Clients by key, so a session's registrations can find their listener. */
	private static final HashMap<Integer, CameraDeviceManager> clients = new HashMap<>();
	/**
	 * Keys start at 1 and only ever increase, so a key is never reused.
	 */
	private static int nextKey = 1;

	public final int key;
	public USBMonitor usbMonitor;
	public Reference<UsbPermissionListener> listenerRef;
	public final HashMap<UsbDevice, CameraSession> sessions = new HashMap<>();
	/** The video settings handed to the next recorder. */
	public VideoCaptureSettings videoSettings = new VideoCaptureSettings();

	public CameraDeviceManager() {
		synchronized (clients) {
			// The key is taken and the manager registered under one lock, so two managers can
			// never share a key.
			this.key = nextKey++;
			clients.put(this.key, this);
		}
		// The monitor is created after registration, and its events call this manager's handlers.
		this.usbMonitor = new USBMonitor(UVCUtils.getApplication(), this);
	}

	/**
	 * The listener of the client registered under key, or null once it is gone.
	 */
	public static UsbPermissionListener resolveListener(final int key) {
		final CameraDeviceManager client;
		synchronized (clients) {
			client = clients.get(key);
		}
		final Reference<UsbPermissionListener> ref = client != null ? client.listenerRef : null;
		// Returns null if the key is unknown, no reference has been set, or the referent has been
		// cleared.
		return ref != null ? ref.get() : null;
	}

	private UsbPermissionListener listener() {
		final Reference<UsbPermissionListener> ref = this.listenerRef;
		return ref != null ? ref.get() : null;
	}

	/**
	 * The device's session; with requireCamera, only one whose camera is open.
	 */
	public final CameraSession getSession(final UsbDevice device, final boolean requireCamera) {
		final CameraSession session;
		synchronized (sessions) {
			session = sessions.get(device);
		}
		// Example: a session whose camera is null is returned when requireCamera is false and
		// hidden when it is true.
		return session == null || (requireCamera && session.camera == null) ? null : session;
	}

	/**
	 * Asks USB permission for the device; the monitor opens it once granted.
	 */
	public final void open(final UsbDevice device) {
		final USBMonitor monitor = this.usbMonitor;
		// After release the monitor is null, so open throws.
		if (monitor == null) throw new IllegalStateException("already released");
		monitor.requestPermission(device);
	}

	/**
	 * Opens the camera of an opened device at param's size, applies the host's settings and tells
	 * the registered clients that the camera is open.
	 */
	public final void startSession(final UsbDevice device, final UVCParam param, final PreviewSettings previewSettings,
			final CaptureSettings captureSettings, final VideoCaptureSettings videoSettings) {
		final CameraSession session = getSession(device, false);
		if (session == null) throw new IllegalStateException("device is not opened");
		// Uses the same CameraSession.class lock as CameraStateTask, so opening the camera and
		// stopping the preview never overlap.
		synchronized (CameraSession.class) {
			final UVCCamera camera = new UVCCamera(param);
			camera.open(session.controlBlock);
			session.camera = camera;
			if (session.renderPipeline == null) {
				// The pipeline is created once per session and kept when the camera is opened
				// again.
				session.renderPipeline = new ImageCaptureController(session.previewWidth, session.previewHeight, null, 2, 3, new RendererCallback(session));
			}
		}
		session.applyPreviewSettings(previewSettings);
		session.setCaptureSettings(captureSettings);
		// A clone is stored so that later changes to the caller's object do not reach the next
		// recorder.
		this.videoSettings = (VideoCaptureSettings) videoSettings.clone();
		boolean registered = false;
		// The manager registers itself with a session only once. A later call finds its entry and
		// adds nothing.
		for (Object entry : session.surfaceEntries) {
			registered |= ((SurfaceEntry) entry).source == this;
		}
		if (!registered) {
			session.surfaceEntries.add(new SurfaceRegistration(this, device));
		}
		session.attachSurfaces();
	}

	public final void setPreviewSize(final UsbDevice device, final Size size) {
		final CameraSession session = getSession(device, true);
		if (session == null) throw new IllegalStateException("Camera is not opened");
		session.camera.setPreviewSize(size);
	}

	/**
	 * Starts recording the device's preview into output (kind 8, the file); callback hears start,
	 * completion and errors.
	 */
	public final void startRecording(final UsbDevice device, final ContextHolder output, final RecordingCallback callback) {
		final CameraSession session = getSession(device, true);
		if (session == null) throw new IllegalStateException("Camera is not opened");
		if (session.videoRecorder == null) {
			// The recorder is created once per session and keeps the settings object it was given.
			// Settings applied later only reach a recorder created after them.
			session.videoRecorder = new AudioEncodeTask(session, this.videoSettings);
		}
		session.videoRecorder.startRecording(output, callback);
	}

	/**
	 * Closes every session and the monitor; the manager is unusable afterwards.
	 */
	public final void release() {
		final CameraSession[] all;
		synchronized (sessions) {
			// The sessions are copied and the map cleared under the lock, and the cameras are
			// stopped outside it.
			all = sessions.values().toArray(new CameraSession[0]);
			sessions.clear();
		}
		for (CameraSession session : all) {
			session.stopCamera();
			session.controlBlock.close();
		}
		if (usbMonitor != null) {
			usbMonitor.destroy();
			usbMonitor = null;
		}
		synchronized (clients) {
			// Once the key is removed, resolveListener returns null for it.
			clients.remove(key);
		}
	}

	@Override
	public final void onAttach(final UsbDevice device) {
		final UsbPermissionListener listener = listener();
		if (listener != null) listener.onAttach(device);
	}

	@Override
	public final void onDetach(final UsbDevice device) {
		final UsbPermissionListener listener = listener();
		if (listener != null) listener.onDetach(device);
	}

	@Override
	public final void onDeviceOpen(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
		synchronized (sessions) {
			// A repeated open event for a known device keeps the first session and its control
			// block.
			if (!sessions.containsKey(device)) {
				sessions.put(device, new CameraSession(UVCUtils.getApplication(), ctrlBlock));
			}
		}
		final UsbPermissionListener listener = listener();
		// Always passes true, whatever createNew was.
		if (listener != null) listener.onDeviceOpen(device, true);
	}

	@Override
	public final void onDeviceClose(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
		final CameraSession session;
		synchronized (sessions) {
			// The session is removed first, so getSession returns null for the device during and
			// after the stop.
			session = sessions.remove(device);
		}
		if (session != null) {
			session.stopCamera();
		}
		final UsbPermissionListener listener = listener();
		if (listener != null) listener.onDeviceClose(device);
	}

	@Override
	public final void onCancel(final UsbDevice device) {
		final UsbPermissionListener listener = listener();
		if (listener != null) listener.onCancel(device);
	}

	@Override
	public final void onError(final UsbDevice device, final Exception e) {
		Log.w("CameraDeviceManager", "device error", e);
		final UsbPermissionListener listener = listener();
		if (listener != null) {
			// A message containing "busy" maps to REASON_BUSY, and anything else maps to 1. A null
			// message becomes "null", and a null exception becomes "", so both map to 1.
			final String message = e != null ? String.valueOf(e.getMessage()) : "";
			listener.onError(device, new PendingRequest(message.contains("busy") ? PendingRequest.REASON_BUSY : 1));
		}
	}
}
