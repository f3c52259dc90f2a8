/*
 * create builds the device once, and attach and detach take that same object, so the device listed
 * in UsbManager and the one carried in each broadcast's EXTRA_DEVICE are identical. The device has
 * one configuration holding a single video interface with no endpoints, and a serial reader that
 * answers with the builder's serial.
 */
package com.miravel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

/**
 * Host side of the stand-in USB camera: makes the UsbDevice Android would report for a UVC
 * camera (a video-class interface) and plugs it in or out through Robolectric's UsbManager.
 */
public final class UsbCameraPlug {
    private UsbCameraPlug() {
    }

    public static UsbDevice create(final String name, final int vendorId, final int productId) {
        // Interface class 14 is the USB video class code.
        final UsbInterface video = new UsbInterface(0, 0, "UVC", 14, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        final UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 250);
        config.setInterfaces(new Parcelable[]{video});
        return new UsbDevice.Builder(name, vendorId, productId, 239, 2, 1, "Miravel", "USB Camera", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(final String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the device in, as the system reports it: listed by UsbManager, then broadcast. */
    public static void attach(final Context context, final UsbDevice device, final boolean hasPermission) {
        // The device is listed before the broadcast, so a receiver that asks UsbManager for its
        // devices on ACTION_USB_DEVICE_ATTACHED already finds it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(final Context context, final UsbDevice device) {
        // Mirrors attach: removed from the list first, then the detach broadcast carries the same
        // device object.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
