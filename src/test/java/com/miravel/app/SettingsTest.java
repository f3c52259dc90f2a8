/*
 * The tests reach Settings, About and Gallery only through MainActivity's buttons. A click queues
 * an intent on the activity's shadow, and the helper takes that intent and launches it, so each
 * screen sees the extras the app passes. Chosen folders live in two places: the static
 * AppUtils.photoFolder and videoFolder fields, and the usb_camera_prefs preferences. The statics
 * outlive a test, so they are cleared around each one, and clearing them mid-test forces a new
 * main screen to load from the preferences. Folder choices are made through the chooser dialog and
 * checked on disk as well as in the fields.
 */
package com.miravel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.media.session.AppUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Settings, about and the main screen's navigation, driven through their buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Every expected path is built on this external storage root; for example, root +
     * "/USBCamera/photo" is the default photo folder.
     */
    private final String root = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * This runs both before and after each test, so a value set here never leaks into another
     * test. Null leaves the screens to read the preferences or use the default folders.
     */
    @Before
    @After
    public void resetFolders() {
        AppUtils.photoFolder = null;
        AppUtils.videoFolder = null;
    }

    /** Clicks a main-screen button and opens the screen it asks for. */
    private static <T extends Activity> T open(final MainActivity main, final int button, final Class<T> type) {
        main.findViewById(button).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only the screen its own click started. If the click started nothing, it returns null and
        // the next line throws.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, which getIntent() returns in the
        // launched screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(final Activity a, final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs(final Activity a) {
        // The file name and private mode match what Save writes, so the test reads back the stored
        // paths; contains() shows whether a key was written at all.
        return a.getSharedPreferences("usb_camera_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void mainScreenButtonsOpenTheirScreens() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going by the intents, btnRecord opens the gallery, btnSettings the about screen and
        // btnZoom the settings.
        final GalleryActivity gallery = open(main, R.id.btnRecord, GalleryActivity.class);
        final Intent in = gallery.getIntent();
        // With no saved choice, all three extras are the defaults under root, each its own
        // subfolder of USBCamera.
        assertEquals(root + "/USBCamera/photo", in.getStringExtra("image_path"));
        assertEquals(root + "/USBCamera/screenshot", in.getStringExtra("screenshot_path"));
        assertEquals(root + "/USBCamera/video", in.getStringExtra("video_path"));
        open(main, R.id.btnSettings, AboutActivity.class);
        open(main, R.id.btnZoom, SettingsActivity.class);
    }

    @Test
    public void aboutShowsTheVersionAndBackCloses() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AboutActivity about = open(main, R.id.btnSettings, AboutActivity.class);
        // The expected text is built from the installed package's versionName and the
        // about_version format, so it follows any version change.
        final String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.about_version, version), text(about, R.id.tvVersion));
        about.findViewById(R.id.btnBack).performClick();
        // Back finishes the about screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void chosenFoldersAreSavedAndUsedByANewMainScreen() throws Exception {
        // Two subfolders and a plain file: the chooser lists the root, then the folders in order.
        new File(root, "B").mkdirs();
        // B is made before A, yet A is listed first, so the order is not creation order. note.txt
        // must not appear, because only folders are offered.
        new File(root, "A").mkdirs();
        new File(root, "note.txt").createNewFile();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SettingsActivity settings = open(main, R.id.btnZoom, SettingsActivity.class);
        // Both fields open holding the folders AppUtils currently reports, which here are the
        // defaults.
        assertEquals(AppUtils.getPhotoFolder(), text(settings, R.id.etPhotoPath));
        assertEquals(AppUtils.getVideoFolder(), text(settings, R.id.etVideoPath));

        settings.findViewById(R.id.btnChoosePhoto).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {root, "A", "B"}, chooser.getItems());
        // Item 0 is the root itself. Choosing it sets the field to that folder plus
        // /USBCamera/photo and creates the folder, as the isDirectory check proves.
        chooser.clickOnItem(0);
        final String photo = root + "/USBCamera/photo";
        assertEquals(photo, text(settings, R.id.etPhotoPath));
        assertTrue(new File(photo).isDirectory());
        settings.findViewById(R.id.btnChooseVideo).performClick();
        // Item 2 is B, so the video field becomes root + "/B/USBCamera/video": the chooser appends
        // the kind's subpath to whichever folder is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        final String video = root + "/B/USBCamera/video";
        assertEquals(video, text(settings, R.id.etVideoPath));
        assertTrue(new File(video).isDirectory());

        // Save updates the statics and the preferences, shows the settings_saved message and
        // finishes. The message's tvText view is found through the settings window's decor view.
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(photo, AppUtils.photoFolder);
        assertEquals(video, AppUtils.videoFolder);
        assertEquals(photo, prefs(settings).getString("image_path", null));
        assertEquals(video, prefs(settings).getString("video_path", null));
        assertEquals(settings.getString(R.string.settings_saved),
                ((TextView) settings.getWindow().getDecorView().findViewById(R.id.tvText)).getText().toString());
        assertTrue(settings.isFinishing());

        // A new main screen reads the saved folders; the gallery and the pictures use them.
        resetFolders();
        final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent in = open(next, R.id.btnRecord, GalleryActivity.class).getIntent();
        assertEquals(photo, in.getStringExtra("image_path"));
        assertEquals(video, in.getStringExtra("video_path"));
        // The screenshot folder was never chosen, so new screenshot paths stay under its default,
        // with names starting IMG_.
        assertTrue(AppUtils.newScreenshotPath().startsWith(root + "/USBCamera/screenshot/IMG_"));
    }

    @Test
    public void blankFieldsSaveTheDefaultsAndCloseKeepsAll() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etPhotoPath)).setText("/elsewhere/p");
        // Close discards the edited field: the static stays null and no key is written.
        settings.findViewById(R.id.btnClose).performClick();
        assertTrue(settings.isFinishing());
        assertNull(AppUtils.photoFolder);
        assertFalse(prefs(settings).contains("image_path"));

        // A non-default old value proves that blank input is replaced by the default rather than
        // left as it was.
        AppUtils.photoFolder = root + "/old";
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etPhotoPath)).setText("  ");
        ((EditText) settings.findViewById(R.id.etVideoPath)).setText("");
        // Whitespace-only and empty text both count as blank. Each folder falls back to
        // root/USBCamera/<kind>, which Save writes to the preferences and creates on disk.
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(root + "/USBCamera/photo", AppUtils.photoFolder);
        assertEquals(root + "/USBCamera/video", prefs(settings).getString("video_path", null));
        assertTrue(new File(root + "/USBCamera/video").isDirectory());
    }
}
