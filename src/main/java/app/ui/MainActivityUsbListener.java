/*
 * Reacts to USB camera events for MainActivity and keeps the activity's device, permission and
 * resolution state in step. Attach and detach track a single device, the first one attached, and
 * ask for permission to use it. Opening the device posts a start task built from the saved preview
 * size. Opening the camera attaches the preview surface, builds a list of up to three preview
 * resolutions and marks the current one. Closing the camera stops recording, detaches the surface
 * and clears the permission flag.
 */
package app.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.widget.Toast;

import app.render.CameraDeviceManager;
import app.render.CameraSession;
import app.render.CameraStateTask;
import app.render.PendingRequest;
import app.render.SurfaceTask;
import app.render.UsbPermissionListener;
import app.render.UvcCameraHost;
import compare.SizeComparator;
import app.util.TaskRunnable;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCParam;
import com.serenegiant.utils.UVCUtils;
import com.serenegiant.uvccamera.R;
import com.miravel.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class MainActivityUsbListener implements UsbPermissionListener {
  public final MainActivity activity;

  public MainActivityUsbListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onDeviceOpen(UsbDevice device, boolean opened) {
    Log.v("MainActivity", "onDeviceOpen: " + device.getDeviceName());
    UvcCameraHost cameraHost = this.activity.cameraHost;
    // The saved preview size is wrapped in a UVCParam and passed to the worker as a TaskRunnable
    // with mode 2.
    Size previewSize = this.activity.loadPreviewSize();
    UVCParam param = new UVCParam(previewSize, 0);
    cameraHost.workerHandler.post(new TaskRunnable(cameraHost, 2, param));
  }

  @Override
  public final void onCameraClose(UsbDevice device) {
    Log.v("MainActivity", "onCameraClose: " + device.getDeviceName());
    // Recording is stopped before the surface is detached, so nothing is still writing frames when
    // the camera goes away.
    if (this.activity.recording) {
      this.activity.setRecording(false);
    }
    if (this.activity.cameraHost != null && this.activity.previewView.getSurfaceTexture() != null) {
      UvcCameraHost cameraHost = this.activity.cameraHost;
      SurfaceTexture surfaceTexture = this.activity.previewView.getSurfaceTexture();
      cameraHost.workerHandler.post(new SurfaceTask(cameraHost, surfaceTexture, 0));
    }
    // The flag is cleared first, so the UI refresh posted next sees the camera as unavailable.
    this.activity.hasCameraPermission = false;
    this.activity.runOnUiThread(new UiUpdateRunnable(this.activity, 0));
  }

  @Override
  public final void onError(UsbDevice device, PendingRequest request) {
    Context context = UVCUtils.getApplication();
    int reason = request.reason;
    // The busy reason selects the busy message and any other reason selects the generic one. Both
    // messages ask for the device to be replugged.
    int stringRes = reason == PendingRequest.REASON_BUSY
            ? R.string.error_busy_need_replug
            : R.string.error_unknown_need_replug;
    // A duration of 0 is Toast.LENGTH_SHORT.
    Toast.makeText(context, context.getString(stringRes), 0).show();
  }

  @Override
  public final void onCameraOpen(UsbDevice device) {
    Log.v("MainActivity", "onCameraOpen: " + device.getDeviceName());
    UvcCameraHost cameraHost = this.activity.cameraHost;
    cameraHost.workerHandler.post(new CameraStateTask(cameraHost, 1));
    // Copying the camera's current preview size into the view keeps the preview's aspect ratio in
    // line with the real frames.
    Size previewSize = this.activity.cameraHost.getPreviewSize();
    if (previewSize != null) {
      MainActivity mainActivity = this.activity;
      mainActivity.previewWidth = previewSize.width;
      mainActivity.previewHeight = previewSize.height;
      mainActivity.previewView.setAspectRatio(
              mainActivity.previewWidth, mainActivity.previewHeight);
    }
    // If the surface already exists, onSurfaceTextureAvailable will not fire again, so it is
    // attached here instead.
    if (this.activity.previewView.getSurfaceTexture() != null) {
      UvcCameraHost surfaceHost = this.activity.cameraHost;
      SurfaceTexture surfaceTexture = this.activity.previewView.getSurfaceTexture();
      surfaceHost.workerHandler.post(new SurfaceTask(surfaceHost, surfaceTexture, 1));
    }
    this.activity.resolutionList.clear();
    int[][] commonResolutions = {
            {2560, 1440},
            {1920, 1080},
            {1280, 720}
    };

    // Any exception while reading the supported sizes counts as no list, and the defaults below
    // are used instead.
    List<Size> supportedSizeList = null;
    if (this.activity.cameraHost != null) {
      CameraDeviceManager manager = this.activity.cameraHost.deviceManager;
      if (manager != null && this.activity.cameraHost.device != null) {
        try {
          CameraSession session = manager.getSession(this.activity.cameraHost.device, true);
          if (session != null && session.camera != null) {
            supportedSizeList = session.camera.getSupportedSizeList();
          }
        } catch (Exception e) {
          supportedSizeList = null;
        }
      }
    }

    if (supportedSizeList != null && !supportedSizeList.isEmpty()) {
      // For each common resolution, take the unused supported size closest in pixel count.
      for (int[] resolution : commonResolutions) {
        // The pixel counts are computed in long, and 2560 x 1440 gives 3,686,400.
        long targetPixels = (long) resolution[0] * resolution[1];
        Size s = null;
        long minDiff = Long.MAX_VALUE;
        for (Size size: supportedSizeList) {
          // Sizes that are already chosen are skipped, so the entries stay distinct. With the
          // supported sizes 1920x1080, 1280x720 and 640x480, the targets pick 1920x1080
          // (difference 1,612,800), then 1280x720 (1,152,000), then 640x480 (614,400).
          if (size == null || MainActivity.containsResolution(this.activity.resolutionList, size)) continue;
          long diff = Math.abs((long) size.width * size.height - targetPixels);
          // A strict less-than keeps the first size found when two sizes are equally close.
          if (diff < minDiff) {
            minDiff = diff;
            s = size;
          }
        }
        if (s != null) {
          this.activity.resolutionList.add(s);
        }
      }
      // Fill up to three entries from the sorted supported sizes.
      if (this.activity.resolutionList.size() < 3) {
        ArrayList<Size> sizesCopy = new ArrayList<>(supportedSizeList);
        sizesCopy.sort(new SizeComparator(3));
        for (Size size: sizesCopy) {
          if (size == null || MainActivity.containsResolution(this.activity.resolutionList, size)) continue;
          this.activity.resolutionList.add(size);
          if (this.activity.resolutionList.size() >= 3) break;
        }
      }
    }
    // This fallback is reached when no size list was obtained or when every entry was null.
    if (this.activity.resolutionList.isEmpty()) {
      this.activity.resolutionList.add(new Size(0, 1920, 1080, 30, null));
      this.activity.resolutionList.add(new Size(0, 1280,720, 30, null));
      this.activity.resolutionList.add(new Size(0, 640, 480, 30, null));
    }
    // selectedResolutionIndex stays -1 when the preview size is null or matches no entry,
    // comparing by width and height only.
    if (this.activity.cameraHost != null) {
      Size currentSize = this.activity.cameraHost.getPreviewSize();
      this.activity.selectedResolutionIndex = -1;
      for (int i = 0; i < this.activity.resolutionList.size(); i++) {
        Size s = this.activity.resolutionList.get(i);
        if (s == null || currentSize == null || s.width != currentSize.width || s.height != currentSize.height)
          continue;
        this.activity.selectedResolutionIndex = i;
        break;
      }
    }
    // The labels are updated and permission is set before the UI refresh is posted, so the refresh
    // sees the new state.
    this.activity.updateResolutionLabels();
    this.activity.hasCameraPermission = true;
    this.activity.runOnUiThread(new UiUpdateRunnable(this.activity, 0));
  }

  @Override
  public final void onDeviceClose(UsbDevice device) {
    Log.v("MainActivity", "onDeviceClose: " + device.getDeviceName());
  }

  @Override
  public final void onAttach(UsbDevice device) {
    Log.v("MainActivity", "onAttach: " + device.getDeviceName());
    // Only the first attached device is tracked, and permission is requested once per tracked
    // device.
    if (this.activity.attachedDevice == null) {
      this.activity.attachedDevice = device;
      this.activity.requestCameraPermission(device);
    }
  }

  @Override
  public final void onCancel(UsbDevice device) {
    Log.v("MainActivity", "onCancel: " + device.getDeviceName());
    // The tracked device is cleared only when this is that same device, so events from another
    // device leave it alone.
    if (device.equals(this.activity.attachedDevice)) {
      this.activity.attachedDevice = null;
    }
  }

  @Override
  public final void onDetach(UsbDevice device) {
    Log.v("MainActivity", "onDetach: " + device.getDeviceName());
    if (device.equals(this.activity.attachedDevice)) {
      this.activity.attachedDevice = null;
    }
  }
}
