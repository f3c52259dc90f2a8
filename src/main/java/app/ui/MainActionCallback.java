/*
 * Runs after the permissions requested by MainClickListener resolve: action 0 toggles recording,
 * and any other action takes a screenshot unless recording is on. The screenshot is posted to the
 * camera host's worker thread as a CameraTask carrying a CaptureResult for a new file, with
 * RecordingCallback reporting the outcome.
 */
package app.ui;

import android.support.v4.media.session.AppUtils;
import android.util.Log;

import app.permission.PermissionResultCallback;
import app.render.CameraTask;
import app.render.UvcCameraHost;
import app.ui.util.Toaster;

import com.miravel.app.MainActivity;
import com.miravel.app.R;

import result.CaptureResult;

import java.io.File;

public final class MainActionCallback implements PermissionResultCallback {
    public final int action;
    public final MainActivity activity;

    public MainActionCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onDenied() {
    }

    @Override
    public final void onGranted(boolean granted) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.setRecording(!activity.recording);
                break;
            default:
                // Screenshots are refused while recording: a toast is shown and nothing is posted.
                if (activity.recording) {
                    Toaster.show(2000, activity, activity.getString(R.string.recording_screenshot_disabled));
                    break;
                }
                try {
                    File file = new File(AppUtils.newScreenshotPath());
                    CaptureResult config = new CaptureResult();
                    config.file = file;
                    config.c = null;
                    config.d = null;
                    config.e = null;
                    config.f = null;
                    UvcCameraHost cameraHost = activity.cameraHost;
                    RecordingCallback callback = new RecordingCallback(activity, file);
                    // A null cameraHost throws inside the try and is only logged, as are errors
                    // building the screenshot path.
                    cameraHost.workerHandler.post(new CameraTask(cameraHost, config, callback, 0));
                } catch (Exception e) {
                    Log.e("MainActivity", "takeScreenshot error", e);
                }
                break;
        }
    }
}
