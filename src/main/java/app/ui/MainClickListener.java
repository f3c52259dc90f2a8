/*
 * Dispatches every tap on the main camera screen through one action code. Codes open other
 * screens, show, toggle or hide panels, pick a resolution, request runtime permissions before
 * recording or a screenshot, set white balance, set the preview mirror mode, or exit. Most camera
 * controls first check hasCameraPermission and otherwise show the require_permission toast. Camera
 * changes go through the activity's cameraHost, some directly on its control and some posted to
 * its worker handler.
 */
package app.ui;

import app.render.CameraDeviceManager;
import app.render.CameraStateTask;
import app.render.PermissionRequester;
import app.render.PreviewSettings;
import app.render.UvcCameraHost;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.support.v4.media.session.AppUtils;
import android.view.View;

import app.ui.util.Toaster;

import com.miravel.app.AboutActivity;
import com.miravel.app.GalleryActivity;
import com.miravel.app.MainActivity;
import com.miravel.app.R;
import com.miravel.app.SettingsActivity;

import java.util.List;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Actions 0, 18 and the default pass resolution indices 2, 0 and 1 to
                // selectResolution.
                activity.selectResolution(2);
                break;
            }
            case 1: {
                activity.hideOptionPanels();
                break;
            }
            case 2: {
                // Panels are hidden before the gallery opens. The gallery receives the photo,
                // screenshot and video folders under these keys.
                activity.hideOptionPanels();
                Intent intent = new Intent(activity, GalleryActivity.class);
                intent.putExtra("image_path", AppUtils.getPhotoFolder());
                intent.putExtra("screenshot_path", AppUtils.getScreenshotFolder());
                intent.putExtra("video_path", AppUtils.getVideoFolder());
                activity.startActivity(intent);
                break;
            }
            case 3:
                // togglePanel takes the panel view itself, so the same method serves the settings
                // panel in action 8.
                activity.togglePanel(activity.mainPanel);
                break;
            case 4: {
                activity.hideOptionPanels();
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
            }
            case 5:
                // Actions 5 to 8 need camera permission; without it, only the toast is shown.
                if (!activity.hasCameraPermission) {
                    Toaster.show(2000, activity, activity.getString(R.string.require_permission));
                } else {
                    activity.hideOptionPanels();
                    activity.resolutionPanel.setVisibility(View.VISIBLE);
                }
                break;
            case 6:
                if (!activity.hasCameraPermission) {
                    Toaster.show(2000, activity, activity.getString(R.string.require_permission));
                } else {
                    // Recording asks for storage and audio permissions; MainActionCallback action
                    // 0 then toggles recording.
                    PermissionRequester req = new PermissionRequester(activity);
                    req.addPermission("android.permission.MANAGE_EXTERNAL_STORAGE");
                    req.addPermission("android.permission.RECORD_AUDIO");
                    req.request(new MainActionCallback(activity, 0));
                }
                break;
            case 7:
                if (!activity.hasCameraPermission) {
                    Toaster.show(2000, activity, activity.getString(R.string.require_permission));
                } else {
                    // A screenshot only asks for storage; MainActionCallback action 1 then takes
                    // it.
                    PermissionRequester req = new PermissionRequester(activity);
                    req.addPermission("android.permission.MANAGE_EXTERNAL_STORAGE");
                    req.request(new MainActionCallback(activity, 1));
                }
                break;
            case 8:
                if (!activity.hasCameraPermission) {
                    Toaster.show(2000, activity, activity.getString(R.string.require_permission));
                } else {
                    activity.togglePanel(activity.settingsPanel);
                }
                break;
            case 9: {
                activity.hideOptionPanels();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            }
            case 10:
                if (activity.hasCameraPermission) {
                    // With permission, this button quits: finishAffinity closes the task's
                    // activities, then System.exit(0) ends the process.
                    activity.finishAffinity();
                    System.exit(0);
                } else {
                    // Without permission, the known attached device is asked for first; failing
                    // that, the first device in the manager's list. If there is no camera host,
                    // nothing happens.
                    UsbDevice device = activity.attachedDevice;
                    if (device != null) {
                        activity.requestCameraPermission(device);
                    } else {
                        UvcCameraHost cameraHost = activity.cameraHost;
                        if (cameraHost != null) {
                            List deviceList = null;
                            CameraDeviceManager manager = cameraHost.deviceManager;
                            if (manager != null) {
                                try {
                                    // Any exception from the monitor leaves deviceList null. That
                                    // leads to the usb_device_removed toast, as an empty list
                                    // does.
                                    deviceList = manager.usbMonitor.getDeviceList();
                                } catch (Exception e) {
                                    // treated as no attached devices
                                }
                            }
                            if (deviceList == null || deviceList.isEmpty()) {
                                Toaster.show(2000, activity, activity.getString(R.string.usb_device_removed));
                            } else {
                                Object firstDevice = deviceList.get(0);
                                activity.requestCameraPermission((UsbDevice) firstDevice);
                            }
                        }
                    }
                }
                break;
            case 11:
                activity.mainPanel.setVisibility(View.GONE);
                break;
            case 12: {
                // The tapped view's id picks the white balance. wbAuto turns auto on. Otherwise
                // auto is turned off and a fixed value is set: 3000 for wbIncandescent, 4000 for
                // wbCloudy and 5000 for any other id.
                int id = v.getId();
                UvcCameraHost host = activity.cameraHost;
                if (host != null && activity.hasCameraPermission) {
                    if (id == R.id.wbAuto) {
                        host.getControl().setWhiteBalanceAuto(true);
                    } else {
                        int kelvin = id == R.id.wbIncandescent ? 3000 :
                                id == R.id.wbCloudy ? 4000 : 5000;
                        host.getControl().setWhiteBalanceAuto(false);
                        // activity.cameraHost here is the same object as host, read just above.
                        activity.cameraHost.getControl().setWhiteBalance(kelvin);
                    }
                }
                // Tab colours follow the tapped id even when no host or permission allowed the
                // change.
                activity.updateTabColors(id);
                break;
            }
            case 13:
                // Actions 11, 13 and 14 only hide their panel.
                activity.resolutionPanel.setVisibility(View.GONE);
                break;
            case 14:
                activity.settingsPanel.setVisibility(View.GONE);
                break;
            case 15: {
                UvcCameraHost host = activity.cameraHost;
                if (host != null) {
                    PreviewSettings settings = host.settings;
                    // Actions 15, 16 and 17 write mirror values 1, 2 and 0 into the settings
                    // bundle, and action 17 also resets rotation to 0. CameraStateTask action 2 is
                    // posted to the worker thread only after the write.
                    settings.bundle.putInt("cameraPreview.mirror", 1);
                    host.workerHandler.post(new CameraStateTask(host, 2));
                    Toaster.show(2000, activity, activity.getString(R.string.mirror_left_on));
                }
                // The settings panel closes even when there is no camera host.
                activity.settingsPanel.setVisibility(View.GONE);
                break;
            }
            case 16: {
                UvcCameraHost host = activity.cameraHost;
                if (host != null) {
                    PreviewSettings settings = host.settings;
                    settings.bundle.putInt("cameraPreview.mirror", 2);
                    host.workerHandler.post(new CameraStateTask(host, 2));
                    Toaster.show(2000, activity, activity.getString(R.string.mirror_right_on));
                }
                activity.settingsPanel.setVisibility(View.GONE);
                break;
            }
            case 17: {
                UvcCameraHost host = activity.cameraHost;
                if (host != null) {
                    PreviewSettings settings = host.settings;
                    settings.bundle.putInt("cameraPreview.mirror", 0);
                    settings.bundle.putInt("cameraPreview.rotation", 0);
                    host.workerHandler.post(new CameraStateTask(host, 2));
                    Toaster.show(2000, activity, activity.getString(R.string.mirror_off));
                }
                activity.settingsPanel.setVisibility(View.GONE);
                break;
            }
            case 18: {
                activity.selectResolution(0);
                break;
            }
            default: {
                activity.selectResolution(1);
                break;
            }
        }
    }
}
