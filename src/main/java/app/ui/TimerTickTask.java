/*
 * Timer task for MainActivity: action 0 updates the recording duration, and any other action posts
 * a LayoutRequestTask to the UI thread.
 */
package app.ui;

import android.os.SystemClock;

import app.common.LayoutRequestTask;
import app.util.TaskRunnable;

import com.miravel.app.MainActivity;

import java.util.TimerTask;

public final class TimerTickTask extends TimerTask {
    public final int action;
    public final MainActivity activity;

    public TimerTickTask(MainActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                long elapsed = SystemClock.elapsedRealtime();
                MainActivity activity = this.activity;
                // Whole seconds come from integer division; for example, 1750 ms gives 1. A value
                // of 0 is skipped because onStart already showed it. With 250 ms ticks, each value
                // is posted about four times.
                long seconds = (elapsed - activity.recordStartTime) / 1000L;
                if (seconds > 0) {
                    String duration = activity.formatDuration(seconds);
                    activity.runOnUiThread(new TaskRunnable(activity, 7, duration));
                }
                break;
            default:
                LayoutRequestTask layoutTask = new LayoutRequestTask(5, this);
                this.activity.runOnUiThread(layoutTask);
                break;
        }
    }
}
