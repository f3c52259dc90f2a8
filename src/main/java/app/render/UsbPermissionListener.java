package app.render;

import android.hardware.usb.UsbDevice;

/**
 * Callbacks for a USB device being attached or detached and for each stage of its permission
 * request. Only a grant carries the pending request.
 */
public interface UsbPermissionListener {
    void onAttach(final UsbDevice device);

    void onDetach(final UsbDevice device);

    void onCancel(final UsbDevice device);

    void onPermissionRequested(final UsbDevice device);

    void onPermissionGranted(final UsbDevice device, final PendingRequest pendingRequest);

    void onPermissionDenied(final UsbDevice device);

    void onPermissionResult(final UsbDevice device, final boolean granted);

    void onRequestCancelled(final UsbDevice device);
}
