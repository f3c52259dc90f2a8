/*
 * Abstract base that pairs a client with the USB device it claims. Both fields are final, so a
 * claim never changes owner or device.
 */
package app.render;

import android.hardware.usb.UsbDevice;

/**
 * One client's claim on a session's device. source is the client; its key finds the client's
 * listener through CameraDeviceManager.resolveListener.
 */
public abstract class SurfaceEntry {
	public final CameraDeviceManager source;
	public final UsbDevice device;

	public SurfaceEntry(final CameraDeviceManager source, final UsbDevice device) {
		this.source = source;
		this.device = device;
	}
}
