package app.render;

import android.hardware.usb.UsbDevice;

/**
 * Callbacks for a USB device being attached or detached, opened or closed, for its camera opening
 * and closing, and for an error, which carries the pending request.
 */
public interface UsbPermissionListener {
    void onAttach(final UsbDevice device);

    void onDetach(final UsbDevice device);

    void onCancel(final UsbDevice device);

    void onCameraOpen(final UsbDevice device);

    void onError(final UsbDevice device, final PendingRequest pendingRequest);

    void onCameraClose(final UsbDevice device);

    void onDeviceOpen(final UsbDevice device, final boolean opened);

    void onDeviceClose(final UsbDevice device);
}
