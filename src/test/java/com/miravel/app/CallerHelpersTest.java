/*
 * Robolectric checks of helpers that callers use directly: colour state list inflation, image
 * tinting through TintedImageHelper and TintApplier, FrameworkCompat's setters, aspect-ratio
 * views, the Toaster overlay, and task classes whose behaviour depends on an integer kind. Each
 * test builds its own objects. The Toaster test reads the static toastView, and several tests move
 * the paused main looper's clock forward with idle.
 */
package com.miravel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.concurrent.ReleasableTask;
import app.core.ContextHolder;
import app.core.EmojiInitializer;
import app.permission.FrameworkCompat;
import app.permission.TintedImageHelper;
import app.render.CameraTask;
import app.render.DeferredTask;
import app.render.NamedThreadFactory;
import app.ui.util.Toaster;
import app.util.ColorStateListInflater;
import app.util.TaskRunnable;
import com.google.android.material.chip.Chip;
import com.serenegiant.encoder.helper.MediaSurfaceEncoderHelper;
import com.serenegiant.encoder.helper.MediaVideoBufferEncoderHelper;
import com.serenegiant.widget.AspectRatioSurfaceView;
import com.serenegiant.widget.AspectRatioTextureView;
import com.serenegiant.widget.IAspectRatioView;
import data.DataWriter;
import data.ParcelableHolder;
import widget.TintValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/** The helpers the code offers callers and the library branches folded into it; tint_states is in src/test/res. */
@RunWith(RobolectricTestRunner.class)
public class CallerHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Attribute ids used as state entries; a negated id in a spec means that state must be absent.
     */
    private static final int PRESSED = android.R.attr.state_pressed;
    private static final int CHECKED = android.R.attr.state_checked;
    private static final int ENABLED = android.R.attr.state_enabled;

    @Test
    public void inflatesSelectorWithAlphaAndLStar() throws Exception {
        Resources res = app.getResources();
        // Looks the selector up by name and type in the app package and inflates it from that
        // resource's XML parser.
        ColorStateList list = ColorStateListInflater.inflate(res, res.getXml(res.getIdentifier("tint_states", "color", "com.miravel.app")), null);
        // Colour, alpha and lStar stay out of the state specs; a false state is negated.
        assertArrayEquals(new int[][]{{PRESSED}, {ENABLED, CHECKED}, {-ENABLED}, {}}, list.getStates());
        int[] colors = list.getColors();
        // 255 * 0.5 + 0.5 rounds to 128; 255 * 0.3 + 0.5 to 77.
        assertArrayEquals(new int[]{0x80336699, 0x4d336699, colors[2], 0xff336699}, colors);
        // lStar 30 moves #336699 (L* 42) to tone 30 and keeps its hue (HSV 210 within a few degrees).
        assertEquals(30.0, 116.0 * Math.cbrt(Color.luminance(colors[2])) - 16.0, 0.5);
        float[] hsv = new float[3];
        Color.colorToHSV(colors[2], hsv);
        assertEquals(210.0f, hsv[0], 6.0f);
        // The first matching item wins.
        assertEquals(colors[0], list.getColorForState(new int[]{PRESSED, ENABLED, CHECKED}, 0));
        // {CHECKED} fails {PRESSED} and {ENABLED, CHECKED}, then matches {-ENABLED} because
        // enabled is absent.
        assertEquals(colors[2], list.getColorForState(new int[]{CHECKED}, 0));
        // {ENABLED} fails the first two specs and is excluded by -ENABLED, so only the empty
        // catch-all spec is left.
        assertEquals(colors[3], list.getColorForState(new int[]{ENABLED}, 0));
    }

    @Test
    public void imageViewTakesSourceTintAndModeFromAttributes() {
        ImageView view = new ImageView(app);
        // The attribute set uses the app's own attr ids; the tint is a colour resource and the
        // mode is given by its enum name.
        TintedImageHelper helper = new TintedImageHelper(view);
        helper.loadFromAttributes(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.srcCompat, "@drawable/btn_control")
                .addAttribute(R.attr.tint, "@color/tint_states")
                .addAttribute(R.attr.tintMode, "multiply").build(), 0);
        assertNotNull(view.getDrawable());
        // 0x80336699 is the pressed entry inflated in the first test, so the resource reached the
        // view unchanged.
        assertEquals(0x80336699, view.getImageTintList().getColorForState(new int[]{PRESSED}, 0));
        assertEquals(PorterDuff.Mode.MULTIPLY, view.getImageTintMode());
        // applyTint filters the drawable (its current layer) with the stored tint's colour.
        TintValues tint = new TintValues();
        tint.tintList = view.getImageTintList();
        tint.hasTintList = true;
        // requestList is set directly, and hasTintMode stays false, so applyTint falls back to
        // SRC_IN.
        helper.requestList = tint;
        helper.applyTint();
        // The expected filter uses the view's own drawable state; assertEquals relies on
        // PorterDuffColorFilter comparing colour and mode.
        assertEquals(new PorterDuffColorFilter(tint.tintList.getColorForState(view.getDrawableState(), 0), PorterDuff.Mode.SRC_IN), view.getDrawable().getCurrent().getColorFilter());
    }

    @Test
    public void frameworkCompatSetsLayerMediaUriAndTextDirection() {
        LayerDrawable layers = new LayerDrawable(new ColorDrawable[]{new ColorDrawable(), new ColorDrawable()});
        FrameworkCompat.setLayerGravityCenter(layers);
        FrameworkCompat.setLayerSize(layers, 24, 16);
        // Layer 1 is the last of the two layers.
        assertEquals(Gravity.CENTER, layers.getLayerGravity(1));
        // Only the product is checked, so width and height may come back in either order.
        assertEquals(24 * 16, layers.getLayerWidth(1) * layers.getLayerHeight(1));
        MediaDescription.Builder media = new MediaDescription.Builder();
        Uri uri = Uri.parse("file:///a.mp4");
        FrameworkCompat.setMediaUri(media, uri);
        assertEquals(uri, media.build().getMediaUri());
        StaticLayout.Builder text = StaticLayout.Builder.obtain("abc", 0, 3, new TextPaint(), 100);
        FrameworkCompat.setTextDirection(text, TextDirectionHeuristics.RTL);
        // A right-to-left heuristic on Latin text still gives an RTL paragraph, which shows the
        // direction was set rather than detected from the text.
        assertEquals(Layout.DIR_RIGHT_TO_LEFT, text.build().getParagraphDirection(0));
    }

    @Test
    public void aspectRatioViewsKeepTheRatioBeyondOnePercent() {
        for (View view : new View[]{new AspectRatioSurfaceView(app), new AspectRatioTextureView(app)}) {
            ((IAspectRatioView) view).setAspectRatio(4, 3);
            // Too wide: the width shrinks to 500 * 4 / 3; too tall: the height to 500 * 3 / 4;
            // 1000 x 752 is within 1 % of 4:3 and is kept.
            int[] sizes = {1000, 500, 666, 500, 500, 1000, 500, 375, 1000, 752, 1000, 752};
            // Each group of four is width spec, height spec, expected width and expected height;
            // both specs are EXACTLY, so any change comes from keeping the ratio.
            for (int i = 0; i < sizes.length; i += 4) {
                // For 1000 x 752, 1000 / 752 ≈ 1.330 is about 0.3 % below 4/3, inside the 1 %
                // band, so the specs stand.
                view.measure(MeasureSpec.makeMeasureSpec(sizes[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizes[i + 1], MeasureSpec.EXACTLY));
                // Comparing as one string shows both dimensions in a failure message.
                assertEquals(sizes[i + 2] + "x" + sizes[i + 3], view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
            }
        }
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs whatever falls due, which is
        // how toast timers and delayed tasks fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void toasterShowsAtTheBottomReplacesAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The count before showing, so later checks see exactly one overlay added and later
        // removed.
        int before = decor.getChildCount();
        Toaster.show(2000, activity, "first");
        View first = Toaster.toastView;
        assertSame(decor, first.getParent());
        // The toast view sits directly in the decor view, at the bottom and centred horizontally.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) first.getLayoutParams()).gravity);
        // A second show replaces the first, and the first's timer no longer counts.
        idle(1500);
        Toaster.show(2000, activity, "second");
        assertNull(first.getParent());
        assertEquals("second", ((TextView) Toaster.toastView.findViewById(R.id.tvText)).getText().toString());
        // This is 3000 ms after the first show and 1500 ms after the second; had the first's 2000
        // ms timer still counted, the overlay would already be gone.
        idle(1500);
        assertEquals(before + 1, decor.getChildCount());
        // 2000 ms after the second show the overlay is removed and the original count returns.
        idle(500);
        assertEquals(before, decor.getChildCount());
        // An application context has no window to show in.
        Toaster.show(2000, app, "none");
        // The failed show also clears toastView, so it never points at a view from an earlier
        // call.
        assertNull(Toaster.toastView);
    }

    @Test
    public void taskRunnableDeliversFontOutputsAndReleases() {
        TextView text = new TextView(app);
        // run works on the calling thread, so its result can be checked on the next line.
        new TaskRunnable(new C.b_2(text), 0, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, text.getTypeface());

        List<Uri> outputs = new ArrayList<>();
        Uri uri = Uri.parse("file:///v.mp4");
        new TaskRunnable(new MediaSurfaceEncoderHelper(outputs::add), 12, uri).run();
        new TaskRunnable(new MediaVideoBufferEncoderHelper(outputs::add), 13, uri).run();
        // Kinds 12 and 13 each hand the uri once to the callback given to their helper.
        assertEquals(List.of(uri, uri), outputs);

        // The default kind releases its target even when the runnable throws.
        ReleasableTask task = new ReleasableTask(1);
        // run passes the runnable's exception on to the caller, as assertThrows needs.
        assertThrows(IllegalStateException.class, () -> new TaskRunnable(task, 99, (Runnable) () -> { throw new IllegalStateException(); }).run());
        // A count of 0 after the throw means the release still happened.
        assertEquals(0, task.pending.getCount());
    }

    @Test
    public void profileInstallRunsFiveToSixSecondsLater() {
        // The profile installer writes this marker once its work has run, so the file's presence
        // shows the delayed work fired.
        File marker = new File(app.getFilesDir(), "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        new TaskRunnable(new ProfileInstallerInitializer(), 14, app).run();
        // At 4999 ms nothing has run; one more second, 5999 ms in all, and it has, so the delay
        // falls between 5 and 6 seconds.
        idle(4999);
        assertFalse(marker.exists());
        idle(1000);
        assertTrue(marker.exists());
    }

    @Test
    public void emojiLoadWithoutFontProviderFailsAndEndsExecutor() {
        EmojiInitializer initializer = new EmojiInitializer();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // Kind 6 runs the initializer's load; with no emoji font provider under Robolectric the
        // load records a failure on the initializer.
        new CameraTask(new ContextHolder(0, app), initializer, executor, 6).run();
        assertEquals("EmojiCompat font provider not available on this device.", initializer.failure.getMessage());
        // The executor is shut down even though the load failed, so no worker thread is left
        // behind.
        assertTrue(executor.isShutdown());
    }

    @Test
    public void usbMonitorErrorReachesTheUser() {
        // openWithCamera gives a MainActivity whose camera host has the usbMonitor and device the
        // task needs.
        MainActivity activity = TestSupport.openWithCamera().get();
        new CameraTask(activity.cameraHost.deviceManager.usbMonitor, new IllegalStateException("device busy"), activity.cameraHost.device, 7).run();
        // The toast arrives through the main looper, so the test idles until one appears.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // A busy error is shown as the library's replug message rather than the exception's own
        // text.
        assertEquals(app.getString(com.serenegiant.uvccamera.R.string.error_busy_need_replug), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deferredWriteThreadNamesAndChipListener() {
        DataWriter writer = new DataWriter();
        new DeferredTask(new ParcelableHolder(writer), 5, "value").run();
        // The value is read back from the writer with get(5).
        assertEquals("value", writer.get(5));

        List<String> names = new ArrayList<>();
        NamedThreadFactory video = new NamedThreadFactory(2);
        // The same video factory is used twice, so the names show that each factory counts its own
        // threads from 0; separate factories each start at 0.
        for (NamedThreadFactory factory : List.of(new NamedThreadFactory(0), new NamedThreadFactory(1), video, video, new NamedThreadFactory(7))) {
            names.add(factory.newThread(() -> { }).getName());
        }
        // Kinds 0, 1 and 2 put a one-letter prefix before the base name, while 7 gives
        // arch_disk_io_ with an underscore before the counter.
        assertEquals(List.of("Dimage_capture0", "Pimage_capture0", "Mvideo_capture0", "Mvideo_capture1", "arch_disk_io_0"), names);

        // The chip forwards a user's check to the listener set on it.
        Chip chip = new Chip(app);
        List<Boolean> checks = new ArrayList<>();
        chip.setOnCheckedChangeListener((button, checked) -> checks.add(checked));
        // performClick turns an unchecked checkable chip to checked, so the listener receives
        // exactly one true.
        chip.performClick();
        assertEquals(List.of(true), checks);
    }
}
