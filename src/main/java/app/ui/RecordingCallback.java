/*
 * Receives encoder events for one output file and reflects them in MainActivity. Start shows the
 * info panel, a zero duration and a 250 ms timer that updates the elapsed time; completion and
 * errors turn recording off and post a message to the UI thread. MainActionCallback also uses it
 * for screenshots.
 */
package app.ui;

import android.os.SystemClock;

import app.render.AudioEncodeListener;
import app.render.EncodedFrame;
import app.util.TaskRunnable;

import com.miravel.app.MainActivity;

import java.io.File;
import java.util.Timer;

public final class RecordingCallback implements AudioEncodeListener {
    public final MainActivity activity;
    public final File file;

    public RecordingCallback(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onComplete(EncodedFrame frame) {
        MainActivity activity = this.activity;
        // Unlike in onError, the flag changes on the calling thread, before the UI task is queued.
        activity.setRecording(false);
        activity.runOnUiThread(new TaskRunnable(this, 11, this.file));
    }

    @Override
    public void onError(int code, String message, Throwable throwable) {
        MainActivity activity = this.activity;
        // Cleared on the UI thread, after a start that failed at once has set the flag.
        activity.runOnUiThread(() -> activity.setRecording(false));
        activity.runOnUiThread(new TaskRunnable(this, 10, message));
    }

    @Override
    public void onStart() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new UiUpdateRunnable(activity, 2));
        String duration = activity.formatDuration(0L);
        activity.runOnUiThread(new TaskRunnable(activity, 7, duration));
        // The start time is stored before the timer starts, because every tick measures from it.
        activity.recordStartTime = SystemClock.elapsedRealtime();
        Timer timer = new Timer();
        activity.recordTimer = timer;
        TimerTickTask task = new TimerTickTask(activity, 0);
        timer.scheduleAtFixedRate(task, 250L, 250L);
    }

    public void postMessage(String message) {
        TaskRunnable task = new TaskRunnable(this, 8, message);
        this.activity.runOnUiThread(task);
    }
}
