package app.render;

import android.hardware.usb.UsbDevice;

/**
 * Type codes must match DeviceListenerProxy: 0 attach, 1 request cancelled, 2 cancel, 3 detach, 4
 * permission denied, anything else permission requested.
 */
public final class DeviceEventTask implements Runnable {
	public final int type;
	public final DeviceListenerProxy listener;
	public final UsbDevice device;

	public DeviceEventTask(DeviceListenerProxy listener, UsbDevice device, int type) {
		this.type = type;
		this.listener = listener;
		this.device = device;
	}

	@Override
	public final void run() {
		switch (type) {
			case 0:
				listener.listener.onAttach(this.device);
				break;
			case 1:
				listener.listener.onRequestCancelled(this.device);
				break;
			case 2:
				listener.listener.onCancel(this.device);
				break;
			case 3:
				listener.listener.onDetach(this.device);
				break;
			case 4:
				listener.listener.onPermissionDenied(this.device);
				break;
			default:
				listener.listener.onPermissionRequested(this.device);
				break;
		}
	}
}
