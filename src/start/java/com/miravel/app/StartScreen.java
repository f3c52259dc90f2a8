/*
 * The steps depend on each other: the grant must come before setup, the attach comes after it so
 * the activity is already running when the broadcast arrives, and printing and drawing wait for
 * the looper to settle. The qualifier fixes a landscape 800x480 dp mdpi screen, which sets the
 * decor view's size and so the PNG's.
 */
package com.miravel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launches the launcher activity, plugs in the stand-in USB camera with the camera permission
 * granted, runs the main looper, prints the visible views and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity's first permission check already passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        UsbCameraPlug.attach(app, UsbCameraPlug.create("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        // Up to 100 rounds of idle plus a 20 ms sleep, about 2 seconds; if the flag never turns
        // true the run still goes on and prints camera open: false.
        for (int i = 0; i < 100 && !activity.hasCameraPermission; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (camera open: " + activity.hasCameraPermission + ")");
        print(root, "");
        // Math.max keeps each side at least 1, since createBitmap rejects zero, which an
        // unmeasured root would report.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        // Runs the rest of the lifecycle so teardown code executes too.
        controller.pause().stop().destroy();
    }

    /**
     * Prints one line per visible view, indented two more spaces per level; a view that is not
     * VISIBLE is skipped together with its whole subtree.
     */
    private static void print(final View view, final String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids with no resource entry, such as ones made at runtime, make the lookup throw; the
            // raw number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        line.append(view.isEnabled() ? "" : " disabled");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
