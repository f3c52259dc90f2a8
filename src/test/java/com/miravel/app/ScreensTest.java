/*
 * Each test launches one screen with Robolectric's full create-start-resume (setup()) and no USB
 * device attached, then reads the activity's package-visible fields and views directly. No state
 * is shared between the tests, so they can run in any order.
 */
package com.miravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens through a real launch with its layout's views in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainScreenOpensWithNoCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The USB monitor is registered by the launch itself, before any camera exists.
        assertTrue(activity.cameraHost.deviceManager.usbMonitor.isRegistered());
        // With no camera, the preview view is gone and the overlay shows in its place.
        assertEquals(View.GONE, activity.previewView.getVisibility());
        assertEquals(View.VISIBLE, activity.previewOverlay.getVisibility());
        // The label is compared with the string resource rather than literal text, so the check
        // holds in any locale.
        assertEquals(activity.getString(R.string.quality_photo), ((TextView) activity.findViewById(R.id.btnQualityPhoto)).getText().toString());
    }

    @Test
    public void galleryOpensWithItsControls() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertNotNull(activity.recyclerView.getAdapter());
        assertNotNull(activity.sortSizeText);
        // At launch, with nothing listed, the empty view shows.
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The literal ties this check to the build's version name and to the English text;
        // SettingsTest formats the same field from the package version instead.
        assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void settingsShowsTheFoldersInUse() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Only the ending is checked, which leaves open the storage root in front of it.
        assertTrue(((EditText) activity.findViewById(R.id.etPhotoPath)).getText().toString().endsWith("USBCamera/photo"));
        assertNotNull(activity.findViewById(R.id.btnChooseVideo));
    }
}
