/*
 * These helpers are shared by the camera tests. idleUntil polls a condition while pumping the main
 * looper. openWithCamera grants the camera permission, launches the main screen and plugs in the
 * device from camera(), returning once the activity holds the permission. camera() always builds
 * the same path and ids, so a later detach names the device that was attached.
 */
package com.miravel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Shared steps: run the loopers until something holds, and open the main screen with a camera. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (the worker threads run on their own) until done holds, 5 s at most. */
    public static void idleUntil(final BooleanSupplier done) {
        // At most 250 rounds with a 20 ms sleep each bound the wait at about 5 s, plus the time
        // each idle takes.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle and check after the loop let a condition met in the final round pass; a
        // timeout fails with "condition not reached".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", done.getAsBoolean());
    }

    public static UsbDevice camera() {
        return UsbCameraPlug.create("/dev/bus/usb/001/002", 0x1234, 0x5678);
    }

    /** Launches the main screen with the camera permission granted and plugs a camera in. */
    public static ActivityController<MainActivity> openWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The USB listener must outlive a garbage collection before the camera comes.
        System.gc();
        UsbCameraPlug.attach(RuntimeEnvironment.getApplication(), camera(), true);
        // This returns only once the activity's hasCameraPermission is set.
        idleUntil(() -> controller.get().hasCameraPermission);
        return controller;
    }
}
