/*
 * Keeps the state of one opened UVC camera: its control block, the camera, an
 * ImageCaptureController that draws into a primary surface, the registered surface entries, the
 * image-capture strategy and the recorder. startPreview reads the camera's preview size, resizes
 * the pipeline's primary surface to match and points the camera at that surface. RendererCallback
 * calls startPreview again when that surface is recreated while previewing. setCaptureSettings
 * swaps the capture strategy, and stopCamera, destroyCameraQuietly and releaseRenderer take the
 * camera and the pipeline down. Camera and pipeline changes are made under the CameraSession.class
 * lock, which every instance shares.
 */
package app.render;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public final class CameraSession implements CameraState {
	public final USBMonitor.UsbControlBlock controlBlock;
	/**
	 * Volatile because setCaptureSettings and UvcCameraHost read it without the class lock. It is
	 * null from construction until it is assigned, and again after a stop.
	 */
	public volatile UVCCamera camera;
	public ImageCaptureController renderPipeline;
	public int previewWidth;
	public int previewHeight;
	/**
	 * Set by startPreview; RendererCallback reads it to decide whether a new primary surface
	 * should restart the preview.
	 */
	public volatile boolean previewing;
	/**
	 * Elements are cast to SurfaceRegistration when attaching or detaching; releaseRenderer
	 * empties the list.
	 */
	public final ArrayList surfaceEntries;
	public ResultHandler imageCapture;
	public AudioEncodeTask videoRecorder;

	public CameraSession(Application application, USBMonitor.UsbControlBlock controlBlock) {
		this.previewWidth = 640;
		this.previewHeight = 480;
		this.previewing = false;
		this.surfaceEntries = new ArrayList<>();
		this.controlBlock = controlBlock;
		// The pipeline is created at the 640x480 defaults set above, before any camera exists;
		// startPreview later resizes its primary surface to the camera's real preview size.
		this.renderPipeline = new ImageCaptureController(this.previewWidth, this.previewHeight, null, 2, 3, new RendererCallback(this));
	}

	public final void setCaptureSettings(CaptureSettings captureSettings) {
		Object imageCaptureStrategy;
		// Any earlier strategy is released before the new one is built, so only one exists at a
		// time.
		if (this.imageCapture != null) {
			this.imageCapture.release();
			this.imageCapture = null;
		}

		Bundle bundle = captureSettings.bundle;
		// A strategy value of 1 selects PreviewCapture; any other value, including a missing key
		// that reads as 0, selects PermissionRequester. Each strategy gets a clone of the
		// settings, a main-thread handler and its own single-thread executor.
		if (bundle.getInt("imageCapture.captureStrategy", 0) == 1) {
			// The frame size is fixed at this call; with no camera open, PreviewCapture receives
			// null.
			Size frameSize = this.camera != null ? this.camera.getPreviewSize() : null;
			imageCaptureStrategy = new PreviewCapture();
			((PreviewCapture) imageCaptureStrategy).sessionRef = new WeakReference<>(this);
			((PreviewCapture) imageCaptureStrategy).settings = (CaptureSettings) captureSettings.clone();
			((PreviewCapture) imageCaptureStrategy).frameSize = frameSize;
			((PreviewCapture) imageCaptureStrategy).mainHandler = new Handler(Looper.getMainLooper());
			((PreviewCapture) imageCaptureStrategy).executor = Executors.newFixedThreadPool(1, new NamedThreadFactory(1));
			((PreviewCapture) imageCaptureStrategy).prepare();
		} else {
			imageCaptureStrategy = new PermissionRequester();
			((PermissionRequester) imageCaptureStrategy).rendererRef = new WeakReference<>(this.renderPipeline);
			((PermissionRequester) imageCaptureStrategy).settings = (CaptureSettings) captureSettings.clone();
			((PermissionRequester) imageCaptureStrategy).mainHandler = new Handler(Looper.getMainLooper());
			((PermissionRequester) imageCaptureStrategy).executor = Executors.newFixedThreadPool(1, new NamedThreadFactory(0));
		}

		this.imageCapture = (ResultHandler) imageCaptureStrategy;
	}

	/**
	 * Each active entry is told onCameraClose and marked inactive, so a second call sends
	 * nothing. A failing entry is printed and does not stop the rest.
	 */
	public final void detachSurfaces() {
		for (SurfaceEntry entry : (ArrayList<SurfaceEntry>) this.surfaceEntries) {
			try {
				SurfaceRegistration registration = (SurfaceRegistration) entry;
				if (registration.active) {
					// The listener is found by the registration's source key; when none is found,
					// the entry is still marked inactive.
					UsbPermissionListener listener = CameraDeviceManager.resolveListener(registration.source.key);
					if (listener != null) {
						try {
							listener.onCameraClose(registration.device);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					registration.active = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The reverse of detachSurfaces: inactive entries are told onCameraOpen and marked active.
	 */
	public final void attachSurfaces() {
		try {
			for (SurfaceEntry entry : (ArrayList<SurfaceEntry>) this.surfaceEntries) {
				try {
					SurfaceRegistration registration = (SurfaceRegistration) entry;
					if (!registration.active) {
						UsbPermissionListener listener = CameraDeviceManager.resolveListener(registration.source.key);
						if (listener != null) {
							try {
								listener.onCameraOpen(registration.device);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						registration.active = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// The outer catch covers failures of the loop itself, such as the list changing while
			// it is walked.
			Log.w("n", e);
		}
	}

	/**
	 * Order matters: stop recording, destroy the camera under the lock, release the capture
	 * strategy, then tear down the recorder. The capture strategy and the renderer are released
	 * even when no camera is open.
	 */
	public final void stopCamera() {
		// With neither a camera nor a capture strategy, only the renderer release at the end runs.
		if (this.camera != null || this.imageCapture != null) {
			if (this.videoRecorder != null) {
				this.videoRecorder.stopRecording();
			}

			synchronized (CameraSession.class) {
				if (this.camera != null) {
					this.camera.stopPreview();
					this.camera.destroy();
					this.camera = null;
					// Listeners hear onCameraClose only after the camera has been destroyed and
					// cleared.
					this.detachSurfaces();
				}
			}

			if (this.imageCapture != null) {
				this.imageCapture.release();
				this.imageCapture = null;
			}

			AudioEncodeTask recorder = this.videoRecorder;
			if (recorder != null) {
				recorder.stopRecording();
				// With a finish task set, only releaseRequested is raised and the encoders are
				// left in place. Otherwise the worker thread is quit, the encoders are released
				// and any pending callback is notified with true.
				if (recorder.finishTask != null) {
					recorder.releaseRequested.set(true);
				} else {
					recorder.workerThread.quitSafely();
					recorder.releaseEncoders();
					if (recorder.pendingCallback != null) {
						recorder.notifyFinished(true);
					}
				}
				this.videoRecorder = null;
			}
		}

		this.releaseRenderer();
	}

	public final void releaseRenderer() {
		synchronized (CameraSession.class) {
			// Entries are dropped without onCameraClose being sent. Afterwards renderPipeline is
			// null, which applyPreviewSettings and the resize step in startPreview check for.
			this.surfaceEntries.clear();
			if (this.renderPipeline != null) {
				this.renderPipeline.release();
				this.renderPipeline = null;
			}

		}
	}

	/**
	 * Unlike stopCamera, this calls destroy(true) and leaves the capture strategy, recorder,
	 * entries and pipeline in place; it only detaches all slave surfaces from the pipeline.
	 */
	public final void destroyCameraQuietly() {
		if (this.videoRecorder != null) {
			this.videoRecorder.stopRecording();
		}

		synchronized (CameraSession.class) {
			if (this.camera != null) {
				this.camera.stopPreview();
				this.camera.destroy(true);
				this.camera = null;
			}

			this.renderPipeline.removeSlaveSurfaceAll();
		}

	}

	public final void applyPreviewSettings(PreviewSettings settings) {
		// Missing keys read as 0 for both rotation and mirror.
		int rotation = settings.bundle.getInt("cameraPreview.rotation", 0);
		if (this.renderPipeline != null) {
			this.renderPipeline.rotateTo(rotation);
		}

		int mirror = settings.bundle.getInt("cameraPreview.mirror", 0);
		if (this.renderPipeline != null) {
			this.renderPipeline.setMirrorMode(mirror);
		}

	}

	public final void startPreview() {
		synchronized (CameraSession.class) {
			if (this.camera != null) {
				Size previewSize = this.camera.getPreviewSize();
				// A null preview size keeps the previous width and height, so the primary surface
				// is not resized.
				if (previewSize != null) {
					int width = previewSize.width;
					int height = previewSize.height;
					this.previewWidth = width;
					this.previewHeight = height;
					if (this.renderPipeline != null) {
						this.renderPipeline.updatePrimarySize(width, height);
					}
				}

				this.camera.setPreviewDisplay(this.renderPipeline.getPrimarySurface());
				this.camera.startPreview();
				this.previewing = true;
			}
		}
	}
}
