package com.miravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainScreenOpensWithItsControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.previewView);
        assertNotNull(activity.cameraHost);
        assertEquals(View.VISIBLE, activity.shutterButton.getVisibility());
        assertEquals(activity.getString(R.string.quality_photo), ((TextView) activity.findViewById(R.id.btnQualityPhoto)).getText().toString());
        assertTrue(activity.cameraHost.session.usbMonitor.isRegistered());
    }
}
