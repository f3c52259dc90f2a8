/*
 * Runs one device callback of the proxy's wrapped listener on whatever thread executes it;
 * DeviceListenerProxy posts each one to the host's main handler.
 */
package app.render;

import android.hardware.usb.UsbDevice;

/**
 * Type codes must match DeviceListenerProxy: 0 attach, 1 device closed, 2 cancel, 3 detach, 4
 * camera closed, anything else camera opened.
 */
public final class DeviceEventTask implements Runnable {
	public final int type;
	public final DeviceListenerProxy proxy;
	public final UsbDevice device;

	public DeviceEventTask(DeviceListenerProxy proxy, UsbDevice device, int type) {
		this.type = type;
		this.proxy = proxy;
		this.device = device;
	}

	@Override
	public final void run() {
		switch (type) {
			case 0:
				proxy.listener.onAttach(this.device);
				break;
			case 1:
				proxy.listener.onDeviceClose(this.device);
				break;
			case 2:
				proxy.listener.onCancel(this.device);
				break;
			case 3:
				proxy.listener.onDetach(this.device);
				break;
			case 4:
				proxy.listener.onCameraClose(this.device);
				break;
			// Code 5, which onCameraOpen posts, lands here, and so would any unknown code.
			default:
				proxy.listener.onCameraOpen(this.device);
				break;
		}
	}
}
