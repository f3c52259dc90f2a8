/*
 * UI-thread updates for MainActivity, chosen by action: 0 sets the preview and controls to match
 * hasCameraPermission, 1 hides the info panel, and any other value shows it. Without permission,
 * action 0 also stops the status timer that ChipCheckListener starts and hides the option panels.
 */
package app.ui;

import android.view.View;

import com.miravel.app.MainActivity;

import java.util.Timer;

public final class UiUpdateRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public UiUpdateRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // In the granted branch, the preview is shown, the overlay hidden, every camera
                // button enabled and the mirror button shown. The record button tint and the info
                // panel follow recording.
                if (activity.hasCameraPermission) {
                    activity.previewView.setVisibility(View.VISIBLE);
                    activity.previewOverlay.setVisibility(View.GONE);
                    activity.powerButton.setColorFilter(-11751600);
                    MainActivity.setButtonEnabled(activity.resolutionButton, true);
                    MainActivity.setButtonEnabled(activity.recordButton, true);
                    MainActivity.setButtonEnabled(activity.photoButton, true);
                    activity.mirrorButton.setVisibility(View.VISIBLE);
                    MainActivity.setButtonEnabled(activity.mirrorButton, true);
                    MainActivity.setButtonEnabled(activity.settingsButton, true);
                    if (activity.recording) {
                        activity.recordButton.setColorFilter(-1754827);
                        activity.infoPanel.setVisibility(View.VISIBLE);
                    } else {
                        activity.recordButton.setColorFilter(-1);
                        activity.infoPanel.setVisibility(View.GONE);
                    }
                } else {
                    activity.previewView.setVisibility(View.GONE);
                    activity.previewOverlay.setVisibility(View.VISIBLE);
                    activity.infoPanel.setVisibility(View.GONE);
                    activity.statusText.setVisibility(View.GONE);
                    // Cancelling stops the status refresh scheduled by ChipCheckListener. Clearing
                    // the field lets a later check start a new timer.
                    Timer timer = activity.uiTimer;
                    if (timer != null) {
                        timer.cancel();
                        activity.uiTimer = null;
                    }
                    activity.hideOptionPanels();
                    activity.powerButton.setColorFilter(-7829368);
                    MainActivity.setButtonEnabled(activity.resolutionButton, false);
                    MainActivity.setButtonEnabled(activity.recordButton, false);
                    MainActivity.setButtonEnabled(activity.photoButton, false);
                    MainActivity.setButtonEnabled(activity.mirrorButton, false);
                    activity.mirrorButton.setVisibility(View.GONE);
                    // Settings stays enabled in both branches.
                    MainActivity.setButtonEnabled(activity.settingsButton, true);
                }
                break;
            case 1:
                activity.infoPanel.setVisibility(View.GONE);
                break;
            default:
                activity.infoPanel.setVisibility(View.VISIBLE);
                break;
        }
    }
}
