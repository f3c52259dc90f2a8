/*
 * Lets the user view and pick the photo and video save folders. onCreate opens the private
 * preferences, fills the two fields with the folders AppUtils reports, and gives each button a
 * SettingsClickListener with its own kind. chooseDirectory shows a folder picker that writes the
 * chosen folder into a given field through DirectoryChoiceListener. System bars are hidden on
 * create and again whenever the window regains focus.
 */
package com.miravel.app;

import app.ui.DirectoryChoiceListener;
import app.ui.DirectoryFilter;
import app.ui.SettingsClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.session.AppUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

/**
 * 保存先設定 Activity
 */
public class SettingsActivity extends AppCompatActivity {
    public EditText photoPathInput;
    public EditText videoPathInput;
    public SharedPreferences preferences;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppUtils.hideSystemBars(this);

        // Opened once and kept for the activity's lifetime; MODE_PRIVATE limits the file to this
        // app.
        preferences = getSharedPreferences("usb_camera_prefs", Context.MODE_PRIVATE);
        photoPathInput = (EditText) findViewById(R.id.etPhotoPath);
        videoPathInput = (EditText) findViewById(R.id.etVideoPath);
        // The fields show the folders in use now.
        photoPathInput.setText(AppUtils.getPhotoFolder());
        videoPathInput.setText(AppUtils.getVideoFolder());

        // The int tells the shared listener class which button it serves: 0 close, 1 photo folder,
        // 2 video folder, 3 save.
        findViewById(R.id.btnClose).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.btnChoosePhoto).setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.btnChooseVideo).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.btnSave).setOnClickListener(new SettingsClickListener(this, 3));
    }

    /**
     * Lists the storage root and its subfolders; the choice, with USBCamera/folderName below it,
     * goes into the field.
     */
    public final void chooseDirectory(final EditText field, final String folderName) {
        File root = Environment.getExternalStorageDirectory();
        File[] subDirs = root.listFiles(new DirectoryFilter());
        // listFiles returns null when the root can't be read; the empty array still lets the
        // dialog offer the root alone.
        if (subDirs == null) {
            subDirs = new File[0];
        }
        // File compares by path, so the folders appear in path order.
        Arrays.sort(subDirs);
        // Entry 0 is the root itself, so entry i+1 is subDirs[i], and the listener gets the same
        // array to map a tapped index back. Subfolders DCIM and Music give [root path, DCIM,
        // Music].
        String[] items = new String[subDirs.length + 1];
        items[0] = root.getAbsolutePath();
        for (int i = 0; i < subDirs.length; i++) {
            items[i + 1] = subDirs[i].getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_folder)
                .setItems(items, new DirectoryChoiceListener(root.getAbsolutePath(), folderName, subDirs, field))
                .show();
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hidden again each time the window regains focus, for example after the folder dialog
        // closes.
        if (hasFocus) {
            AppUtils.hideSystemBars(this);
        }
    }
}
