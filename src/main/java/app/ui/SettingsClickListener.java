/*
 * Runs one of the settings screen's button actions, chosen by mode. Mode 0 closes the screen, mode
 * 1 opens the folder picker for the photo path and mode 2 opens it for the video path. Any other
 * mode saves both paths.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import app.ui.util.Toaster;

import com.miravel.app.R;
import com.miravel.app.SettingsActivity;

import java.io.File;

public final class SettingsClickListener implements View.OnClickListener {
	public final int mode;
	public final SettingsActivity activity;

	public SettingsClickListener(SettingsActivity settingsActivity, int mode) {
		this.mode = mode;
		this.activity = settingsActivity;
	}

	@Override
	public final void onClick(View view) {
		SettingsActivity settingsActivity = this.activity;
		switch (this.mode) {
			case 0:
				settingsActivity.finish();
				break;
			case 1:
				settingsActivity.chooseDirectory(settingsActivity.photoPathInput, "photo");
				break;
			case 2:
				settingsActivity.chooseDirectory(settingsActivity.videoPathInput, "video");
				break;
			default:
				// When saving, a blank field falls back to USBCamera/photo or USBCamera/video on
				// external storage. Both folders are created, stored in the AppUtils static fields
				// and written to preferences.
				String imagePath = settingsActivity.photoPathInput.getText().toString().trim();
				String videoPath = settingsActivity.videoPathInput.getText().toString().trim();
				if (TextUtils.isEmpty(imagePath)) {
					imagePath = Environment.getExternalStorageDirectory().getPath() +
							File.separator + "USBCamera" + File.separator + "photo";
				}
				if (TextUtils.isEmpty(videoPath)) {
					videoPath = Environment.getExternalStorageDirectory().getPath() +
							File.separator + "USBCamera" + File.separator + "video";
				}
				new File(imagePath).mkdirs();
				new File(videoPath).mkdirs();
				// The static fields give the new paths to the rest of the app at once, without it
				// reading preferences again.
				android.support.v4.media.session.AppUtils.photoFolder = imagePath;
				android.support.v4.media.session.AppUtils.videoFolder = videoPath;
				SharedPreferences.Editor editor = settingsActivity.preferences.edit();
				editor.putString("image_path", imagePath);
				editor.putString("video_path", videoPath);
				// apply writes to disk in the background and does not report whether the write
				// succeeded.
				editor.apply();
				Toaster.show(2000, settingsActivity, settingsActivity.getString(R.string.settings_saved));
				settingsActivity.finish();
				break;
		}
	}
}
