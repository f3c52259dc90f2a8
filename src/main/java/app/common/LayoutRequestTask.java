/*
 * A Runnable posted by a timer tick that reads the activity from the tick and refreshes the
 * activity's status line on the UI thread.
 */
package app.common;

import app.ui.TimerTickTask;
import app.ui.util.TimestampFormats;

import com.miravel.app.MainActivity;

import java.util.Date;

/**
 * A status tick on the UI thread: kind 5 shows the time and the preview size in the status text
 * and lays it out again.
 */
public final class LayoutRequestTask implements Runnable {
	public final int kind;
	public final TimerTickTask tick;

	public LayoutRequestTask(final int kind, final TimerTickTask tick) {
		this.kind = kind;
		this.tick = tick;
	}

	@Override
	public final void run() {
		final MainActivity activity = tick.activity;
		// Any other kind, or a hidden status line, leaves the text unchanged. The text is the
		// current time, two spaces, then width x height, for example 1280x720.
		if (kind == 5 && activity.statusShown) {
			activity.statusText.setText(TimestampFormats.dateTimeFormat.format(new Date())
					+ "  " + activity.previewWidth + "x" + activity.previewHeight);
			activity.statusText.requestLayout();
		}
	}
}
