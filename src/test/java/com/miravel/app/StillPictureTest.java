/*
 * The tests drive the main screen's picture button against a camera plugged in by TestSupport and
 * judge each outcome only by the toast it leaves and the files in the screenshot folder. Native
 * graphics mode lets the saved JPEG really decode into pixels. Each test first clears the static
 * toast and grants all-files access. takePicture then clicks, waits on the main looper for a toast
 * and returns its text. session() reaches the host's CameraSession, so tests can wait for
 * previewing, read the preview size or switch the capture strategy.
 */
package com.miravel.app;

import static com.miravel.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.media.session.AppUtils;
import android.widget.TextView;

import app.render.CameraSession;
import app.render.CameraStateTask;
import app.render.PreviewCapture;
import app.render.UvcCameraHost;
import app.ui.MainActionCallback;
import app.ui.util.Toaster;

import com.serenegiant.usb.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The still-picture button: storage granted, a JPEG of the preview in the screenshot folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StillPictureTest {
    @Before
    public void grantStorage() {
        // The toast view is static; one left by an earlier test must not answer for this one.
        Toaster.dismiss();
        // All-files access is the storage judge's answer; granted, the request answers at once.
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // The mode is set for the app's own uid and package, so the grant applies to this app.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static String toast() {
        // This gives null while no toast view exists; otherwise the message is the text of its
        // tvText view.
        return Toaster.toastView == null ? null : ((TextView) Toaster.toastView.findViewById(R.id.tvText)).getText().toString();
    }

    /** Clicks the picture button and waits for the toast it brings. */
    private static String takePicture(final MainActivity activity) {
        // The toast is cleared first, so one from an earlier press cannot end the wait at once.
        Toaster.dismiss();
        activity.findViewById(R.id.btnGallery).performClick();
        // The test fails if no toast comes within idleUntil's limit of about 5 s.
        idleUntil(() -> toast() != null);
        return toast();
    }

    /** The main screen with the stand-in camera previewing. */
    private static MainActivity openCamera() {
        final MainActivity activity = TestSupport.openWithCamera().get();
        // The session is null until the host has a device, and previewing turns true later, so
        // both are checked in one condition.
        idleUntil(() -> session(activity) != null && session(activity).previewing);
        return activity;
    }

    private static CameraSession session(final MainActivity activity) {
        final UvcCameraHost host = activity.cameraHost;
        // This gives null when no device is attached; otherwise it returns the device manager's
        // session for that device.
        return host.device == null ? null : host.deviceManager.getSession(host.device, false);
    }

    /** The saved toast names the file, which decodes at the camera's preview size. */
    private static Bitmap savedPicture(final MainActivity activity, final Size size) throws IOException {
        final String message = takePicture(activity);
        // The path is everything from the message's first '/'. For example, a message "Saved:
        // /x/IMG_1.jpg" would give "/x/IMG_1.jpg".
        final String path = message.substring(message.indexOf('/'));
        // Rebuilding the message from saved_to with that path must give it back exactly. This also
        // fails if the resource text holds a '/' before the path.
        assertEquals(activity.getString(R.string.saved_to, path), message);
        assertEquals(AppUtils.getScreenshotFolder(), new File(path).getParent());
        final byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        final Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture keeps the preview's width and height, so nothing is scaled on the way.
        assertEquals(size.width, picture.getWidth());
        assertEquals(size.height, picture.getHeight());
        return picture;
    }

    @Test
    public void twoPicturesGoToTheScreenshotFolder() throws IOException {
        final MainActivity activity = openCamera();
        final Size size = session(activity).camera.getPreviewSize();
        savedPicture(activity, size);
        savedPicture(activity, size);
        // Two presses leave two files, so the second name does not overwrite the first.
        assertEquals(2, new File(AppUtils.getScreenshotFolder()).list().length);
    }

    @Test
    public void whileRecordingTheButtonOnlyToasts() {
        final MainActivity activity = openCamera();
        // The flag is set directly, so the button sees a recording without one being started.
        activity.recording = true;
        assertEquals(activity.getString(R.string.recording_screenshot_disabled), takePicture(activity));
        // list() gives null when the folder does not exist, so the blocked press did not even
        // create it.
        assertNull(new File(AppUtils.getScreenshotFolder()).list());
    }

    /** No device, then a device whose camera has closed: the task's error is the error toast. */
    @Test
    public void withNoCameraTheTaskReportsTheError() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button waits for a camera, so the answer to the storage request is given here.
        new MainActionCallback(activity, 1).onGranted(true);
        idleUntil(() -> toast() != null);
        // With no device, the task reports "Camera is released" through the capture_error format.
        assertEquals(activity.getString(R.string.capture_error, "Camera is released"), toast());
        final MainActivity open = openCamera();
        // This unplugs the same device that openCamera attached; the wait below holds until the
        // activity drops its camera permission flag.
        UsbCameraPlug.detach(open, TestSupport.camera());
        idleUntil(() -> !open.hasCameraPermission);
        // The first error is cleared so that the next wait needs a new toast.
        Toaster.dismiss();
        new MainActionCallback(open, 1).onGranted(true);
        idleUntil(() -> toast() != null);
        // After the detach, the message is "Camera not available" instead.
        assertEquals(open.getString(R.string.capture_error, "Camera not available"), toast());
        // The folder exists by now but holds no file, so neither failed capture saved anything.
        assertEquals(0, new File(AppUtils.getScreenshotFolder()).list().length);
    }

    /** Strategy 1 takes the camera's own preview frame: its colour bars, at the preview size. */
    @Test
    public void strategyOneSavesThePreviewFrame() throws IOException {
        final MainActivity activity = openCamera();
        final UvcCameraHost host = activity.cameraHost;
        // Posting a CameraStateTask to the worker handler and waiting for a PreviewCapture makes
        // sure the session uses strategy 1 before the shot.
        host.captureSettings.bundle.putInt("imageCapture.captureStrategy", 1);
        host.workerHandler.post(new CameraStateTask(host, 0));
        idleUntil(() -> session(activity).imageCapture instanceof PreviewCapture);
        final Size size = session(activity).camera.getPreviewSize();
        final Bitmap picture = savedPicture(activity, size);
        // The grey ramp's right end is white, its left end black.
        assertTrue(Color.red(picture.getPixel(size.width - 2, size.height - 2)) > 200);
        assertTrue(Color.red(picture.getPixel(1, size.height - 2)) < 50);
    }
}
