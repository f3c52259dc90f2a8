/*
 * Drives the main screen's USB camera work through Robolectric, reaching into the activity's
 * `cameraHost` for its worker thread, device manager and session. Each test builds or opens the
 * activity, makes the camera appear by listing it with the `UsbManager` shadow, by a plug
 * broadcast or by an attach intent, and then waits on the state the activity exposes. The order is
 * fixed: camera permission first, then USB permission, then the worker opens the session and posts
 * UI changes back. Because the worker runs on its own looper, checks that depend on it first drain
 * that looper and then the main one.
 */
package com.miravel.app;

import static com.miravel.app.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.render.CameraDeviceManager;
import app.render.CameraSession;
import app.ui.util.Toaster;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.UVCControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The USB camera jobs of the main screen, driven through its views, intents and the USB bus. */
@RunWith(RobolectricTestRunner.class)
public class MainCameraTest {
    /**
     * The same application object receives the plug and permission broadcasts the tests send and
     * holds the shadowed system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static CameraSession session(final MainActivity a) {
        // The `true` argument is passed so the lookup returns the attached device's session. The
        // detach test shows that `false` gives null once the device is gone.
        return a.cameraHost.deviceManager.getSession(a.cameraHost.device, true);
    }

    /** Runs what the camera worker has queued, then what it posted back to the main thread. */
    private static void idleWorker(final MainActivity a) {
        // The worker looper is drained before the main looper because results the worker posts
        // back land on the main queue only after the worker has run.
        shadowOf(a.cameraHost.workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(final View v) {
        return ((TextView) v).getText().toString();
    }

    private static int color(final MainActivity a, final int id) {
        // The text color is read back as a packed int, which is why the tests compare against
        // literal ints.
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private static String toast() {
        // This reads the app's own toast view rather than Robolectric's toast record, so it always
        // shows the text of the last toast the app built, even if that toast was already
        // dismissed.
        return text(Toaster.toastView.findViewById(R.id.tvText));
    }

    private static List<String> labels(final MainActivity a) {
        // The three resolution rows are read in panel order, so index 0 is the first entry of
        // `resolutionList`.
        return Arrays.asList(text(a.findViewById(R.id.tvRes1)), text(a.findViewById(R.id.tvRes2)), text(a.findViewById(R.id.tvRes3)));
    }

    /** Lists the device as the system does, with its USB permission granted. */
    private void list(final UsbDevice device) {
        // The `true` flag grants USB permission at the same moment the device is listed. Without
        // the listing, the permission broadcast alone would not make the device usable.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Checks the no-camera layout: the overlay replaces the preview and every capture control is
     * disabled. The mirror button is also hidden, not just disabled.
     */
    private static void assertNoCamera(final MainActivity a) {
        assertEquals(View.GONE, a.previewView.getVisibility());
        assertEquals(View.VISIBLE, a.previewOverlay.getVisibility());
        for (View v : new View[]{a.resolutionButton, a.recordButton, a.photoButton, a.mirrorButton}) {
            assertFalse(v.isEnabled());
        }
        assertEquals(View.GONE, a.mirrorButton.getVisibility());
    }

    @Test
    public void launchWithoutCameraDisablesCaptureControls() {
        // `setup()` runs create, start, resume and the first layout with no device listed, so the
        // screen must already be in its no-camera state.
        assertNoCamera(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void attachedCameraAsksBothPermissionsAndPreviewsOnTheTextureView() {
        // Only the runtime camera permission is granted up front, so the USB permission step can
        // be watched on its own.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric draws no hardware layer, so the view gets its texture as the window would give it.
        SurfaceTexture texture = new SurfaceTexture(0);
        a.previewView.setSurfaceTexture(texture);
        // The listener is called by hand so the render pipeline gets a display target before the
        // camera opens. The 640x480 size here is not the preview size, as the later aspect-ratio
        // check shows.
        a.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        UsbDevice device = TestSupport.camera();
        // With `false`, the plug does not grant USB permission, so the device is recorded but
        // `hasCameraPermission` stays false until the permission broadcast below.
        UsbCameraPlug.attach(app, device, false);
        idleUntil(() -> a.cameraHost.device == device);
        assertFalse(a.hasCameraPermission);
        // The user allows the system's USB permission dialog.
        list(device);
        // The broadcast carries the device and the grant flag, just as the system's USB permission
        // dialog would send it.
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idleUntil(() -> a.hasCameraPermission);
        // Opening and starting the preview happen on the worker, so its queue must drain before
        // the session is inspected.
        idleWorker(a);
        CameraSession s = session(a);
        assertTrue(s.camera.isPreviewing());
        // The camera draws into the pipeline's primary surface, and the pipeline forwards frames
        // to each display registered under a texture's `hashCode`.
        assertSame(s.renderPipeline.getPrimarySurface(), s.camera.getPreviewDisplay());
        assertTrue(s.renderPipeline.isEnabled(texture.hashCode()));
        // With no saved size, the first size is 1920x1080, so the aspect ratio is 1920 / 1080,
        // about 1.778.
        assertEquals(1920 / 1080.0, a.previewView.getAspectRatio(), 1e-9);
        assertEquals(View.VISIBLE, a.previewView.getVisibility());
        assertEquals(View.GONE, a.previewOverlay.getVisibility());
        assertTrue(a.resolutionButton.isEnabled() && a.recordButton.isEnabled() && a.photoButton.isEnabled() && a.mirrorButton.isEnabled());
        // Each label ends in "/ 60" whatever frame rate the size reports, as the formatting test
        // below also shows.
        assertEquals(Arrays.asList("1080p / 60", "720p / 60", "640x480"), labels(a));
    }

    @Test
    public void attachIntentOpensTheCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UsbDevice device = TestSupport.camera();
        list(device);
        // `newIntent` runs through `onNewIntent`, so an attach intent delivered to an already open
        // screen must open the camera by itself.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idleUntil(() -> controller.get().hasCameraPermission);
        // The activity keeps the very `UsbDevice` object from the intent extra, not a copy found
        // by lookup.
        assertSame(device, controller.get().attachedDevice);
        assertTrue(session(controller.get()).camera.isPreviewing());
    }

    @Test
    public void powerConnectsTheListedCameraOrExitsWhenOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing listed, the power button only shows the removed-device toast.
        a.powerButton.performClick();
        assertEquals(a.getString(R.string.usb_device_removed), toast());
        // Listed by the system but not announced: the power button asks for the first listed device.
        list(TestSupport.camera());
        // There is no attach broadcast before this click, so the button must look in the
        // `UsbManager` device list on its own.
        a.powerButton.performClick();
        idleUntil(() -> a.hasCameraPermission);
        SecurityManager saved = System.getSecurityManager();
        // The replacement manager allows every permission check so the rest of the run is
        // unaffected, and turns only `System.exit` into an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(final Permission perm) {
            }

            @Override
            public void checkExit(final int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The third tap, with the camera open, must end the process with status 0. If the
            // click returned normally, the `AssertionError` fails the test.
            a.powerButton.performClick();
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The saved manager is restored in `finally`, so later tests in the same JVM can exit
            // and check permissions as usual.
            System.setSecurityManager(saved);
        }
        // `isFinishing` being true shows the activity called `finish` before the exit.
        assertTrue(a.isFinishing());
    }

    /**
     * The key appends the two hex literals in base ten, because Java's string concatenation writes
     * an int that way. The assertions below show the activity stores the picked size as JSON under
     * this key.
     */
    private static final String SAVED_SIZE = "preview_size_" + 0x1234 + "_" + 0x5678;

    /** Keeps the camera worker busy for a while, so a pick's steps wait in its queue. */
    private static void slowWorker(final MainActivity a) {
        // The park is posted to the worker thread, so only that thread sleeps for 200 ms while the
        // test thread goes on clicking.
        a.cameraHost.workerHandler.post(() -> LockSupport.parkNanos(200_000_000L));
    }

    @Test
    public void aResolutionPickReopensThePreviewAndEverythingFollowsThatSize() {
        MainActivity a = TestSupport.openWithCamera().get();
        UVCCamera camera = session(a).camera;
        // Picks go from the third row to the first, because `R.id.tvRes1 + i` relies on the three
        // row ids being consecutive. The last pick is therefore `resolutionList.get(0)`.
        for (int i = 2; i >= 0; i--) {
            Size size = a.resolutionList.get(i);
            slowWorker(a);
            a.resolutionButton.performClick();
            // Picking a row also closes the panel, as the next line checks.
            a.findViewById(R.id.tvRes1 + i).performClick();
            assertEquals(View.GONE, a.resolutionPanel.getVisibility());
            assertEquals(size.toString(), camera.getPreviewSize().toString());
            assertTrue(camera.isPreviewing());
            // The pipeline's width follows the pick, so recording and display resize along with
            // the camera.
            assertEquals(size.width, session(a).renderPipeline.width);
            assertEquals(size.width / (double) size.height, a.previewView.getAspectRatio(), 1e-9);
            assertEquals(Arrays.asList(size.width, size.height), Arrays.asList(a.previewWidth, a.previewHeight));
            assertTrue(a.prefs.getString(SAVED_SIZE, "").contains("\"width\":" + size.width));
            // The picked row gets one fixed color and the others another. For example, when i is 1
            // the row checked second is tvRes3, which was picked in the previous pass and must
            // have lost its color.
            assertEquals(-15108398, color(a, R.id.tvRes1 + i));
            assertEquals(-13421773, color(a, R.id.tvRes1 + (i + 1) % 3));
        }
        // The camera opens at the size saved for its vendor and product.
        UsbDevice device = a.attachedDevice;
        // Unplug and plug back with USB permission granted. The reopen reads the saved key, and
        // the last pick in the loop was index 0, 1920 wide.
        UsbCameraPlug.detach(app, device);
        idleUntil(() -> !a.hasCameraPermission && a.attachedDevice == null);
        UsbCameraPlug.attach(app, device, true);
        idleUntil(() -> a.hasCameraPermission);
        assertEquals(1920, a.cameraHost.getPreviewSize().width);
    }

    @Test
    public void aRefusedResolutionPickToastsAndReopensAtTheSavedSize() {
        MainActivity a = TestSupport.openWithCamera().get();
        UVCCamera camera = session(a).camera;
        // No `slowWorker` call comes before this click, so the 640x480 pick runs at once and sets
        // the saved size the refusal later falls back to.
        a.findViewById(R.id.tvRes3).performClick();
        assertEquals(640, camera.getPreviewSize().width);
        // A size the camera could report but refuses.
        a.resolutionList.set(1, new Size(0, 800, 600, 30, null));
        Toaster.dismiss();
        // The refused pick is handled while the worker is held, so the toast, aspect ratio, saved
        // size and row color checked below are set without waiting for the worker.
        slowWorker(a);
        a.findViewById(R.id.tvRes2).performClick();
        assertEquals(a.getString(R.string.resolution_not_supported), toast());
        // The aspect ratio stays at 640 / 480, about 1.333. The refused 800x600 size never reaches
        // the view or the saved key.
        assertEquals(640 / 480.0, a.previewView.getAspectRatio(), 1e-9);
        assertTrue(a.prefs.getString(SAVED_SIZE, "").contains("\"width\":640"));
        assertEquals(-15108398, color(a, R.id.tvRes3));
        // Only after draining the worker is the camera shown to be previewing again at 640, the
        // saved size.
        idleWorker(a);
        assertEquals(640, camera.getPreviewSize().width);
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void whiteBalanceTabsReachTheCamera() {
        MainActivity a = TestSupport.openWithCamera().get();
        UVCControl control = a.cameraHost.getControl();
        // The three tabs map to manual white balance in steps of 1000 starting at 3000. For
        // example, i equal to 1 is the cloudy tab, which gives 4000.
        int[] tabs = {R.id.wbIncandescent, R.id.wbCloudy, R.id.wbDaylight};
        for (int i = 0; i < 3; i++) {
            a.findViewById(tabs[i]).performClick();
            assertFalse(control.getWhiteBalanceAuto());
            assertEquals(3000 + 1000 * i, control.getWhiteBalance());
            // The tapped tab gets one fixed color and the auto tab another while manual white
            // balance is on.
            assertEquals(-1, color(a, tabs[i]));
            assertEquals(-3355444, color(a, R.id.wbAuto));
        }
        // Tapping auto switches the camera back to automatic white balance and restores that tab's
        // color.
        a.findViewById(R.id.wbAuto).performClick();
        assertTrue(control.getWhiteBalanceAuto());
        assertEquals(-1, color(a, R.id.wbAuto));
    }

    @Test
    public void mirrorButtonsReachThePipeline() {
        MainActivity a = TestSupport.openWithCamera().get();
        // A rotation of 90 is put in the settings before any mirror step, to show which modes keep
        // it.
        a.cameraHost.settings.bundle.putInt("cameraPreview.rotation", 90);
        // Each row holds the button, the expected mirror mode, the toast string and the expected
        // rotation. Left gives mode 1 and right gives mode 2, both keeping 90. Off gives mode 0
        // and also resets rotation to 0.
        int[][] steps = {{R.id.btnMirrorLeft, 1, R.string.mirror_left_on, 90},
                {R.id.btnMirrorRight, 2, R.string.mirror_right_on, 90}, {R.id.btnMirrorOff, 0, R.string.mirror_off, 0}};
        for (int[] step : steps) {
            // The mirror button opens the settings panel, and choosing an option closes it again.
            a.mirrorButton.performClick();
            assertEquals(View.VISIBLE, a.settingsPanel.getVisibility());
            a.findViewById(step[0]).performClick();
            // The mode is applied on the worker, so its queue is drained before reading the
            // pipeline.
            idleWorker(a);
            assertEquals(step[1], session(a).renderPipeline.getMirrorMode());
            assertEquals(step[3], session(a).renderPipeline.rotation);
            assertEquals(a.getString(step[2]), toast());
            assertEquals(View.GONE, a.settingsPanel.getVisibility());
        }
    }

    @Test
    public void panelsToggleAndClose() {
        MainActivity a = TestSupport.openWithCamera().get();
        // Openers, panels and close buttons line up by index: options with main, resolution with
        // resolution, mirror with settings.
        View[] openers = {a.optionsButton, a.resolutionButton, a.mirrorButton};
        View[] panels = {a.mainPanel, a.resolutionPanel, a.settingsPanel};
        int[] closers = {R.id.btnCloseMain, R.id.btnCloseResolution, R.id.btnCloseSettings};
        for (int i = 0; i < 3; i++) {
            openers[i].performClick();
            assertEquals(View.VISIBLE, panels[i].getVisibility());
            a.findViewById(closers[i]).performClick();
            assertEquals(View.GONE, panels[i].getVisibility());
        }
        a.optionsButton.performClick();
        // Opening the settings panel while the main panel is open closes the main panel, so only
        // one panel is shown at a time.
        a.mirrorButton.performClick();
        assertEquals(View.GONE, a.mainPanel.getVisibility());
        // A tap on the preview closes the settings panel.
        a.previewView.performClick();
        assertEquals(View.GONE, a.settingsPanel.getVisibility());
    }

    @Test
    public void detachAndErrorsReturnToTheNoCameraState() {
        MainActivity a = TestSupport.openWithCamera().get();
        UsbDevice device = a.attachedDevice;
        UVCCamera camera = session(a).camera;
        // The main panel is opened first to show that a detach closes it too.
        a.optionsButton.performClick();
        UsbCameraPlug.detach(app, device);
        // Both fields are waited on because the detach is handled across the worker and the main
        // thread.
        idleUntil(() -> !a.hasCameraPermission && a.attachedDevice == null);
        assertNoCamera(a);
        assertEquals(View.GONE, a.mainPanel.getVisibility());
        assertFalse(camera.isPreviewing());
        // After detach the manager holds no session for the device, and with `false` none is
        // created.
        assertNull(a.cameraHost.deviceManager.getSession(device, false));
        // The monitor's error reports ask for a replug: busy, or any other failure.
        USBMonitor monitor = a.cameraHost.deviceManager.usbMonitor;
        // Each error is reported for the same detached device, and the exception message picks
        // which replug toast is expected.
        USBMonitor.c(monitor, new IllegalStateException("device busy"), device);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_busy_need_replug), ShadowToast.getTextOfLatestToast());
        USBMonitor.c(monitor, new IllegalStateException("no such device"), device);
        // The toast count is waited on rather than the text, since the latest-toast text is
        // already non-null from the first error.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.error_unknown_need_replug), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewSurfaceFollowsTheTextureAndDestroyReleasesAll() {
        ActivityController<MainActivity> controller = TestSupport.openWithCamera();
        MainActivity a = controller.get();
        CameraSession s = session(a);
        TextureView.SurfaceTextureListener listener = a.previewView.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);
        // A second texture is registered the way `TextureView` would register it, on top of the
        // one `openWithCamera` set up.
        listener.onSurfaceTextureAvailable(texture, 640, 480);
        idleWorker(a);
        assertTrue(s.renderPipeline.isEnabled(texture.hashCode()));
        // The listener returns false, which tells `TextureView` not to release the texture itself.
        // The pipeline then drops the display keyed by that texture's `hashCode`.
        assertFalse(listener.onSurfaceTextureDestroyed(texture));
        idleWorker(a);
        assertFalse(s.renderPipeline.isEnabled(texture.hashCode()));
        CameraDeviceManager manager = a.cameraHost.deviceManager;
        USBMonitor monitor = manager.usbMonitor;
        // The worker thread is captured before destroy because the fields it is read from may be
        // cleared.
        Thread worker = a.cameraHost.workerThread;
        controller.pause().stop().destroy();
        // Destroy ends the worker thread, and after that the manager's sessions, the session's
        // camera and pipeline, and the monitor's registration are all cleared.
        idleUntil(() -> !worker.isAlive());
        assertTrue(manager.sessions.isEmpty());
        assertNull(s.camera);
        assertNull(s.renderPipeline);
        assertFalse(monitor.isRegistered());
        assertNull(manager.usbMonitor);
    }

    @Test
    public void resolutionListTakesTheClosestUnusedSizesOrTheFixedOnes() {
        MainActivity a = TestSupport.openWithCamera().get();
        CameraSession s = session(a);
        // The list holds a null entry and sizes out of order. The camera under test reports this
        // list from `getSupportedSizeList`.
        List<Size> sizes = new ArrayList<>(Arrays.asList(null, new Size(0, 640, 480, 30, null),
                new Size(0, 1920, 1200, 30, null), new Size(0, 1920, 1080, 30, null), new Size(0, 1280, 720, 30, null)));
        UVCCamera camera = new UVCCamera(null) {
            @Override
            public List<Size> getSupportedSizeList() {
                return sizes;
            }
        };
        // The substitute camera is opened on the session's existing control block and swapped in
        // before `onCameraOpen` is called directly, so only the list logic runs.
        camera.open(s.controlBlock);
        s.camera = camera;
        a.usbEventListener.onCameraOpen(a.attachedDevice);
        // 2560x1440 is nearest to 1920x1200 by pixels, and no size is listed twice.
        assertEquals(Arrays.asList(sizes.get(2), sizes.get(3), sizes.get(4)), a.resolutionList);
        // Clearing the shared list makes the camera report no sizes, so the fixed list of three 30
        // fps sizes is used instead.
        sizes.clear();
        a.usbEventListener.onCameraOpen(a.attachedDevice);
        assertEquals("[1920x1080@30, 1280x720@30, 640x480@30]", a.resolutionList.toString());
    }

    @Test
    public void resolutionsCompareAllFieldsAndFormatByThresholds() {
        // The null entry is skipped, and a match needs the first field and the frame rate to be
        // equal as well as width and height.
        ArrayList<Size> list = new ArrayList<>(Arrays.asList(null, new Size(0, 640, 480, 30, null)));
        assertTrue(MainActivity.containsResolution(list, new Size(0, 640, 480, 30, null)));
        assertFalse(MainActivity.containsResolution(list, new Size(0, 640, 480, 15, null)));
        assertFalse(MainActivity.containsResolution(list, new Size(1, 640, 480, 30, null)));
        // 2560x1440 reaches the "2K" label and 2560x1439 falls one row short of it. 1440x1080 is
        // labeled 720p, so a height of 1080 alone does not give 1080p.
        assertEquals("2K / 60", MainActivity.formatResolution(new Size(0, 2560, 1440, 30, null)));
        assertEquals("1080p / 60", MainActivity.formatResolution(new Size(0, 2560, 1439, 30, null)));
        assertEquals("720p / 60", MainActivity.formatResolution(new Size(0, 1440, 1080, 30, null)));
        // Below the 720p threshold the label is the raw width x height. A null size gives an empty
        // string.
        assertEquals("1280x719", MainActivity.formatResolution(new Size(0, 1280, 719, 30, null)));
        assertEquals("", MainActivity.formatResolution(null));
    }
}
