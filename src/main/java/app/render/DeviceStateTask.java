/*
 * Runnable that carries a device and a state flag and, when run, passes both to the proxy's
 * listener through onDeviceOpen. The listener is called on whatever thread runs the task.
 */
package app.render;

import android.hardware.usb.UsbDevice;

/**
 * Delivers a device-opened report to the wrapped listener on the main thread.
 */
public final class DeviceStateTask implements Runnable {
	public final DeviceListenerProxy proxy;
	public final UsbDevice device;
	public final boolean state;

	public DeviceStateTask(final DeviceListenerProxy proxy, final UsbDevice device, final boolean state) {
		this.proxy = proxy;
		this.device = device;
		this.state = state;
	}

	@Override
	public final void run() {
		proxy.listener.onDeviceOpen(device, state);
	}
}
