/*
 * Shows the app's about screen: it hides the system bars, wires the back button, and fills the
 * version label with the installed package's versionName, or "1.0.0" if the package lookup throws.
 */
package com.miravel.app;

import listeners.ActivityClickListener;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.media.session.AppUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * アプリ情報 Activity
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        AppUtils.hideSystemBars(this);

        findViewById(R.id.btnBack).setOnClickListener(new ActivityClickListener(3, this));

        // 動的にバージョン表示
        TextView versionText = (TextView) findViewById(R.id.tvVersion);
        // The version lookup runs only when the layout has a tvVersion view; without it the screen
        // still opens and nothing is set.
        if (versionText != null) {
            String version = "1.0.0";
            try {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (Exception e) {
                // ignore
            }
            versionText.setText(getString(R.string.about_version, version));
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onCreate hides the bars only once, so they are hidden again each time the window regains
        // focus.
        if (hasFocus) {
            AppUtils.hideSystemBars(this);
        }
    }
}
