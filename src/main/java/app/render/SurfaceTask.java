/*
 * Removes (type 0) or adds (any other type) a display surface as a slave surface of the current
 * session's render pipeline. The surface is first normalized by UvcCameraHost.toSurface and
 * identified by that object's hashCode, so a removal matches an add only when both normalize to
 * the same object. A missing manager, device, session or pipeline makes the task do nothing, and
 * lookup failures are swallowed.
 */
package app.render;

import android.hardware.usb.UsbDevice;

import com.serenegiant.opengl.renderer.IRendererHolder;

public final class SurfaceTask implements Runnable {
	public final int type;
	public final UvcCameraHost cameraHost;
	public final Object surface;

	public SurfaceTask(UvcCameraHost cameraHost, Object surface, int type) {
		this.type = type;
		this.cameraHost = cameraHost;
		this.surface = surface;
	}

	@Override
	public final void run() {
		switch (type) {
			case 0: { // remove the surface on the worker thread
				UvcCameraHost host = this.cameraHost;
				host.getClass();
				// toSurface runs outside the try, so an unsupported surface type throws out of
				// run.
				Object target = UvcCameraHost.toSurface(this.surface);
				CameraDeviceManager manager = host.deviceManager;
				if (manager != null) {
					UsbDevice device = host.device;
					if (device != null) {
						try {
							CameraSession session = manager.getSession(device, false);
							if (session != null) {
								IRendererHolder holder = session.renderPipeline;
								if (holder != null) {
									holder.removeSlaveSurface(target.hashCode());
								}
							}
						} catch (Exception ignored) { }
					}
				}
				break;
			}
			default: { // add the surface on the worker thread
				UvcCameraHost host = this.cameraHost;
				host.getClass();
				Object target = UvcCameraHost.toSurface(this.surface);
				CameraDeviceManager manager = host.deviceManager;
				if (manager != null) {
					UsbDevice device = host.device;
					if (device != null) {
						try {
							CameraSession session = manager.getSession(device, false);
							if (session != null) {
								IRendererHolder holder = session.renderPipeline;
								if (holder != null) {
									holder.addSlaveSurface(target.hashCode(), target, false);
								}
							}
						} catch (Exception ignored) { }
					}
				}
			}
		}

	}
}
