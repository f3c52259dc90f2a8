/*
 * Works out where photos, videos and screenshots are stored, and adds two small helpers for
 * full-screen mode and integer clamping. The folder getters read the static photoFolder and
 * videoFolder fields on every call and fall back to defaultFolder when a field is null.
 * getScreenshotFolder is built from getPhotoFolder, and newScreenshotPath builds on
 * getScreenshotFolder to return a file name that is not yet taken. Because the fields are public,
 * static and mutable, a change made in settings applies to the next path that is asked for.
 */
package android.support.v4.media.session;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.ui.util.TimestampFormats;

import java.io.File;
import java.util.Date;

/**
 * The app's storage folders and its full-screen call. photoFolder and videoFolder hold the
 * folders chosen in settings; null means the default under external storage.
 */
public abstract class AppUtils {
	public static String photoFolder;
	public static String videoFolder;

	/**
	 * The default folder USBCamera/name under external storage, as SettingsClickListener builds it.
	 */
	public static String defaultFolder(final String name) {
		// Example: if external storage is /storage/emulated/0 and name is "photo", the result is
		// /storage/emulated/0/USBCamera/photo.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "USBCamera" + File.separator + name;
	}

	/** Photo folder. */
	public static String getPhotoFolder() {
		return photoFolder != null ? photoFolder : defaultFolder("photo");
	}

	/**
	 * Screenshot folder: "screenshot" beside the photo folder, so the captures follow the chosen
	 * place without being listed twice by the gallery's recursive scan.
	 */
	public static String getScreenshotFolder() {
		// With the default photo folder .../USBCamera/photo the parent is .../USBCamera, so
		// screenshots go to .../USBCamera/screenshot. A folder with no parent, such as "photo",
		// uses the empty string, which gives "/screenshot".
		final String parent = new File(getPhotoFolder()).getParent();
		return (parent != null ? parent : "") + File.separator + "screenshot";
	}

	/** Video folder. */
	public static String getVideoFolder() {
		return videoFolder != null ? videoFolder : defaultFolder("video");
	}

	/**
	 * A new, unused picture path in the screenshot folder; the folder is created.
	 */
	public static String newScreenshotPath() {
		final File dir = new File(getScreenshotFolder());
		// mkdirs does nothing when the folder already exists, and its result is not checked here.
		dir.mkdirs();
		final String stamp = TimestampFormats.dateTimeFormat.format(new Date());
		File file = new File(dir, "IMG_" + stamp + ".jpg");
		// Two pictures in the same second get a counter instead of overwriting each other.
		for (int n = 1; file.exists(); n++) {
			// If IMG_<stamp>.jpg exists, IMG_<stamp>_1.jpg is tried next, then _2, and so on until
			// a free name is found.
			file = new File(dir, "IMG_" + stamp + "_" + n + ".jpg");
		}
		return file.getPath();
	}

	/**
	 * Hides the status and navigation bars; they come back for a while on a swipe.
	 */
	public static void hideSystemBars(final Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		// API 30 and later hide the bars through WindowInsetsController. Older versions use the
		// view flags, where IMMERSIVE_STICKY gives the same swipe-to-reveal behaviour and
		// LAYOUT_STABLE keeps the layout from moving as the bars hide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController controller = decorView.getWindowInsetsController();
			// getWindowInsetsController can return null, and in that case the bars stay visible.
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	/** Clamps v to min..max. */
	public static int clamp(final int v, final int min, final int max) {
		// Example: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0. min only wins for
		// values below it, so if max is less than min, a v at or above min returns max.
		return v < min ? min : Math.min(v, max);
	}
}
