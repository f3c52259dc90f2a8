/*
 * Permission callback for one USB camera. On grant it refreshes the main screen and hands the
 * device to the camera host's worker thread; a denial does nothing.
 */
package app.ui;

import android.hardware.usb.UsbDevice;

import app.render.UvcCameraHost;
import app.permission.PermissionResultCallback;
import app.util.TaskRunnable;

import com.miravel.app.MainActivity;

public final class DeviceConnectCallback implements PermissionResultCallback {
    public final MainActivity activity;
    public final UsbDevice device;

    public DeviceConnectCallback(MainActivity activity, UsbDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void onDenied() {
    }

    @Override
    public final void onGranted(boolean granted) {
        MainActivity activity = this.activity;
        // The flag is cleared before the UI refresh, so UiUpdateRunnable action 0 takes its
        // disabled branch. The granted argument is not read.
        activity.hasCameraPermission = false;
        activity.runOnUiThread(new UiUpdateRunnable(activity, 0));
        UvcCameraHost cameraHost = activity.cameraHost;
        if (cameraHost != null) {
            cameraHost.workerHandler.post(new TaskRunnable(cameraHost, 1, this.device));
        }
    }
}
