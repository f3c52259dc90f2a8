/*
 * Wraps a UsbPermissionListener so that each callback runs later through the host's main handler.
 * Device-only events go as DeviceEventTask codes, the open event with its state as
 * DeviceStateTask, and errors as CameraTask type 2. Attach and detach also update the host's
 * detached map at once, before posting, so the map is current by the time the listener runs.
 */
package app.render;

import android.hardware.usb.UsbDevice;

import app.ui.MainActivityUsbListener;

// forwards every listener call to the main thread
public final class DeviceListenerProxy implements UsbPermissionListener {
	public final UvcCameraHost host;
	public final UsbPermissionListener listener;

	public DeviceListenerProxy(UvcCameraHost host, MainActivityUsbListener listener) {
		this.host = host;
		this.listener = listener;
	}

	@Override
	public final void onDeviceOpen(UsbDevice device, boolean state) {
		this.host.mainHandler.post(new DeviceStateTask(this, device, state));
	}

	@Override
	public final void onCameraClose(UsbDevice device) {
		this.host.mainHandler.post(new DeviceEventTask(this, device, 4));
	}

	@Override
	public final void onError(UsbDevice device, PendingRequest pendingRequest) {
		// An error carries a pending request, so it goes through CameraTask type 2.
		this.host.mainHandler.post(new CameraTask(this, device, pendingRequest, 2));
	}

	@Override
	public final void onCameraOpen(UsbDevice device) {
		this.host.mainHandler.post(new DeviceEventTask(this, device, 5));
	}

	@Override
	public final void onDeviceClose(UsbDevice device) {
		this.host.mainHandler.post(new DeviceEventTask(this, device, 1));
	}

	@Override
	public final void onAttach(UsbDevice device) {
		// The map is keyed weakly by device with null values. Attach removes the device and detach
		// adds it, so the keys are devices last seen detaching.
		synchronized (this.host.detached) {
			this.host.detached.remove(device);
		}
		this.host.mainHandler.post(new DeviceEventTask(this, device, 0));
	}

	@Override
	public final void onCancel(UsbDevice device) {
		this.host.mainHandler.post(new DeviceEventTask(this, device, 2));
	}

	@Override
	public final void onDetach(UsbDevice device) {
		synchronized (this.host.detached) {
			this.host.detached.put(device, null);
		}
		this.host.mainHandler.post(new DeviceEventTask(this, device, 3));
	}
}
