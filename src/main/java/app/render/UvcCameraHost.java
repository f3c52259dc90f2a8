/*
 * Front end for one selected camera device. It holds a main-thread handler, a worker HandlerThread
 * started at construction, the map of detached devices, the preview, capture and video settings,
 * and a CameraDeviceManager. SurfaceTask and CameraTask read deviceManager and device from it to
 * find the session. DeviceListenerProxy posts to mainHandler and updates detached. toSurface turns
 * the supported view types into the object passed to the render pipeline.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCControl;
import com.serenegiant.utils.UVCUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Camera queries go through deviceManager plus device and return null or false when either is
 * missing or the lookup throws.
 */
public final class UvcCameraHost {
	public final Handler mainHandler;
	public final HandlerThread workerThread;
	public final Handler workerHandler;
	/**
	 * Written by DeviceListenerProxy under the map's own lock; weak keys let an entry disappear
	 * once its device object is no longer referenced.
	 */
	public final WeakHashMap detached;
	public CameraDeviceManager deviceManager;
	/**
	 * Either may be null; every query here and every surface or camera task checks both before
	 * asking for a session.
	 */
	public UsbDevice device;
	public PreviewSettings settings;
	public CaptureSettings captureSettings;
	public VideoCaptureSettings videoSettings;

	public UvcCameraHost() {
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.detached = new WeakHashMap<>();
		PreviewSettings previewSettings = new PreviewSettings();
		// The preview settings start with an empty Bundle, so rotation and mirror read as 0 until
		// set.
		previewSettings.bundle = new Bundle();
		this.settings = previewSettings;
		this.captureSettings = new CaptureSettings();
		this.videoSettings = new VideoCaptureSettings();
		new WeakReference<>(UVCUtils.getApplication());
		HandlerThread thread = new HandlerThread("l");
		thread.start();
		this.workerThread = thread;
		this.workerHandler = new Handler(thread.getLooper());
		// Checked again inside the class lock, so hosts built at the same time create only one
		// shared instance.
		if (EncodedFrame.instance == null) {
			synchronized (EncodedFrame.class) {
				if (EncodedFrame.instance == null) {
					EncodedFrame.instance = new EncodedFrame();
				}
			}
		}
		EncodedFrame.instance.getClass();
		this.deviceManager = new CameraDeviceManager();
	}

	public final Size getPreviewSize() {
		CameraDeviceManager manager = this.deviceManager;
		Size size = null;
		if (manager != null) {
			UsbDevice device = this.device;
			if (device != null) {
				try {
					CameraSession sessionRec = manager.getSession(device, true);
					if (sessionRec != null && sessionRec.camera != null) {
						size = sessionRec.camera.getPreviewSize();
					}
				} catch (Exception ignored) { }
			}
		}
		return size;
	}

	public final UVCControl getControl() {
		CameraDeviceManager manager = this.deviceManager;
		UVCControl control = null;
		if (manager != null) {
			UsbDevice device = this.device;
			if (device != null) {
				try {
					CameraSession sessionRec = manager.getSession(device, true);
					if (sessionRec != null && sessionRec.camera != null) {
						control = sessionRec.camera.getControl();
					}
				} catch (Exception ignored) { }
			}
		}
		return control;
	}

	/**
	 * A session whose camera was cleared by a stop reads as not opened.
	 */
	public final boolean isOpened() {
		CameraDeviceManager manager = this.deviceManager;
		boolean opened = false;
		if (manager != null) {
			UsbDevice device = this.device;
			if (device != null) {
				try {
					CameraSession sessionRec = manager.getSession(device, false);
					if (sessionRec != null && sessionRec.camera != null) {
						opened = true;
					}
				} catch (Exception ignored) { }
			}
		}
		return opened;
	}

	public final boolean isRecording() {
		CameraDeviceManager manager = this.deviceManager;
		boolean recording = false;
		if (manager != null) {
			UsbDevice device = this.device;
			if (device != null) {
				try {
					CameraSession sessionRec = manager.getSession(device, false);
					if (sessionRec != null) {
						AudioEncodeTask recorder = sessionRec.videoRecorder;
						// The result depends on the recorder's own recording flag, not just on a
						// recorder being attached.
						if (recorder != null && recorder.recording) {
							recording = true;
						}
					}
				} catch (Exception ignored) { }
			}
		}
		return recording;
	}

	/**
	 * SurfaceView and SurfaceHolder are unwrapped to their Surface, while Surface and
	 * SurfaceTexture pass through. A null argument fails the type check and gets the
	 * unsupported-type message; "surface is null" comes only from a holder that has no Surface.
	 */
	public static Object toSurface(Object surface) {
		SurfaceHolder holder;
		if (surface instanceof SurfaceView) {
			holder = ((SurfaceView) surface).getHolder();
			surface = holder.getSurface();
		} else if (!(surface instanceof SurfaceHolder)) {
			if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
				throw new UnsupportedOperationException("addSurface() can only be called with an instance of Surface, SurfaceView, SurfaceTexture or SurfaceHolder at the moment.");
			}
		} else {
			holder = (SurfaceHolder) surface;
			surface = holder.getSurface();
		}

		if (surface == null) {
			throw new UnsupportedOperationException("surface is null.");
		} else {
			return surface;
		}
	}
}
