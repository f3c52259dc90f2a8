/*
 * The concrete claim type; it adds an active flag that starts false and can change.
 */
package app.render;

import android.hardware.usb.UsbDevice;

/**
 * active is true while the client has been told the camera is open.
 */
public final class SurfaceRegistration extends SurfaceEntry {
	public boolean active;

	public SurfaceRegistration(final CameraDeviceManager source, final UsbDevice device) {
		super(source, device);
	}
}
