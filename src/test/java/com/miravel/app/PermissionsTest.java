/*
 * Covers the permission step in front of each camera job. Camera access goes through the runtime
 * dialog, while recording and still pictures first need all-files access, which is granted only in
 * a system settings screen. The helpers act out the user's side: `opened` waits for the screen the
 * activity started for a result, `answerDialog` returns the dialog's answer and syncs the shadow's
 * granted set, and `allFilesAccess` flips the app-op that settings would change. The storage setup
 * must run before any test, because the access check reads an external directory. The last test
 * drives `PermissionFragment` directly, with an outer request whose answer depends on a follow-up
 * request.
 */
package com.miravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.media.session.AppUtils;
import android.view.View;

import app.core.ContextHolder;
import app.permission.PermissionFragment;
import app.permission.PermissionResultCallback;
import app.permission.TintedImageHelper;
import app.render.EncodedFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera, recording and still-picture jobs each start with a permission request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.SurfaceEncoder.class)
public class PermissionsTest {
    /**
     * The application's shadow holds the granted permission set that `answerDialog` updates, and
     * its package manager resolves settings intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        // Environment.isExternalStorageManager reads the first external dir.
        ShadowEnvironment.addExternalDir(app.getFilesDir() + "/sdcard");
    }

    /** The next screen the activity opened for a result, once the main looper got to it. */
    private static IntentForResult opened(final Activity activity) {
        // The permission request may be started after a hop through the main looper, so the looper
        // is idled until a started-for-result activity shows up. Only then is it taken off the
        // queue.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user answers the system permission dialog. */
    private void answerDialog(final Activity activity, final boolean grant) {
        final IntentForResult dialog = opened(activity);
        // The dialog intent names the permissions asked for, and the answer gives every one the
        // same result.
        final String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        final int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted names are also added to the shadow, so later permission checks agree with the
        // dialog's answer.
        if (grant) shadowOf(app).grantPermissions(names);
        // `RESULT_OK` with the names and results extras is the form a runtime permission dialog
        // returns its answer in.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The all-files access switch in the system settings. */
    private void allFilesAccess(final Activity activity, final int mode) {
        // All-files access is an app-op for this app's uid and package. `MODE_ALLOWED` grants it
        // and `MODE_IGNORED` withholds it.
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void cameraOpensOnlyWhenTheDialogGrants() {
        // Each pass uses a fresh activity and ends by unplugging and destroying it, so the denied
        // pass cannot leak into the granted one.
        for (boolean grant : new boolean[]{false, true}) {
            final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity activity = controller.get();
            final UsbDevice camera = TestSupport.camera();
            // USB permission is granted with the plug, so the runtime camera dialog is the only
            // thing left to answer.
            UsbCameraPlug.attach(app, camera, true);
            answerDialog(activity, grant);
            // The permission fragment removes itself once the answer is delivered, in both the
            // grant and the deny case.
            TestSupport.idleUntil(() -> activity.getFragmentManager().getFragments().isEmpty());
            if (grant) {
                TestSupport.idleUntil(() -> activity.hasCameraPermission);
            } else {
                // Denied: nothing is handed to the camera worker, and the screen keeps its no-camera state.
                assertNull(activity.cameraHost.device);
                assertFalse(activity.hasCameraPermission);
                assertEquals(View.VISIBLE, activity.previewOverlay.getVisibility());
                assertFalse(activity.recordButton.isEnabled());
            }
            UsbCameraPlug.detach(app, camera);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void recordingAsksAllFilesAccessInSettingsThenTheMicrophoneAndRunsWithoutIt() {
        final MainActivity activity = TestSupport.openWithCamera().get();
        final Intent screen = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        // Registering a resolver for the all-files settings intent makes it available, so the
        // activity opens that exact screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(screen, new ResolveInfo());
        allFilesAccess(activity, AppOpsManager.MODE_IGNORED);
        activity.recordButton.performClick();
        final IntentForResult settings = opened(activity);
        // `filterEquals` compares action and data, so the screen must be for this package.
        assertTrue(screen.filterEquals(settings.intent));
        // The mode is flipped before the result comes back, so the check made after settings
        // returns sees access allowed even though the result is `RESULT_CANCELED`.
        allFilesAccess(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Storage allowed, microphone denied: the recording runs, video only.
        RecordingTest.encoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        answerDialog(activity, false);
        // `recordTimer` is set only once recording has started, which shows the microphone denial
        // did not stop it.
        TestSupport.idleUntil(() -> activity.recordTimer != null);
        // The stop tap goes through the microphone dialog again, and a second denial still lets
        // recording end.
        activity.recordButton.performClick();
        answerDialog(activity, false);
        TestSupport.idleUntil(() -> !activity.cameraHost.isRecording());
    }

    /** Taps Photo without all-files access, and sets it to mode in the settings screen that opens. */
    private void photoAfterSettings(final MainActivity activity, final int mode) {
        allFilesAccess(activity, AppOpsManager.MODE_IGNORED);
        activity.photoButton.performClick();
        final IntentForResult settings = opened(activity);
        // No all-files screen here: the app's details screen stands in.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        allFilesAccess(activity, mode);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idleUntil(() -> activity.getFragmentManager().getFragments().isEmpty());
        // A special permission is never put to the runtime dialog.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void stillPictureIsTakenOnlyWithAllFilesAccess() throws Exception {
        final MainActivity activity = TestSupport.openWithCamera().get();
        final File folder = new File(AppUtils.getScreenshotFolder());
        // The first pass leaves access withheld, so no picture should be taken.
        photoAfterSettings(activity, AppOpsManager.MODE_IGNORED);
        // Given the time a picture takes, none came.
        Thread.sleep(500);
        // The always-true condition makes one idle pass, running whatever the wait queued.
        TestSupport.idleUntil(() -> true);
        assertTrue(folder.list() == null || folder.list().length == 0);

        photoAfterSettings(activity, AppOpsManager.MODE_ALLOWED);
        // With access allowed, exactly one file appears, and it is a JPEG.
        TestSupport.idleUntil(() -> folder.list() != null && folder.list().length == 1);
        assertTrue(folder.list()[0].endsWith(".jpg"));
    }

    @Test
    public void theBackgroundLocationFollowUpAnswersTheOuterRequestOnce() {
        for (boolean grantBackground : new boolean[]{false, true}) {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final List<String> answers = new ArrayList<>();
            // The outer request, for both locations, has handed its asking to the helper.
            final PermissionFragment outer = new PermissionFragment();
            // The outer request asks for fine and background location and is marked as already
            // requested, so its callback is the only place the result can come out.
            outer.permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            outer.requested = true;
            outer.callback = new PermissionResultCallback() {
                @Override
                public void onGranted(final boolean all) {
                    answers.add("granted, all: " + all);
                }

                @Override
                public void onDenied() {
                    answers.add("denied");
                }
            };
            activity.getFragmentManager().beginTransaction().add(outer, "outer").commitNow();
            // The helper is built from the outer fragment and its permission list, and is handed
            // to `beginRequest` inside the `ContextHolder`.
            final TintedImageHelper helper = new TintedImageHelper(outer, activity, outer.permissions, PermissionFragment.REQUEST_CODE);
            PermissionFragment.beginRequest(activity, new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION)),
                    new EncodedFrame(), new ContextHolder(9, helper));
            // The first dialog grants fine location, and the second dialog, for background
            // location, decides the outcome.
            answerDialog(activity, true);
            answerDialog(activity, grantBackground);
            TestSupport.idleUntil(() -> activity.getFragmentManager().getFragments().isEmpty());
            // Exactly one answer reaches the outer callback: granted-all when background is
            // granted, and denied otherwise.
            assertEquals(Arrays.asList(grantBackground ? "granted, all: true" : "denied"), answers);
            // No third screen is left queued after the follow-up is answered.
            assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        }
    }
}
