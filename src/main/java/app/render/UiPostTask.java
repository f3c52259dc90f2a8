/*
 * Runnable that hands a TaskRunnable, built from the owner and its file, to the owner's activity
 * UI thread. Both kinds take the same action.
 */
package app.render;

import listener.CaptureListener;
import app.ui.RecordingCallback;
import app.util.TaskRunnable;

public final class UiPostTask implements Runnable {

	public final RecordingCallback owner;
	public final int kind;

	public UiPostTask(final RecordingCallback owner, final CaptureListener listener, final int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				final TaskRunnable task = new TaskRunnable(owner, 9, owner.file);
				// runOnUiThread runs the task at once when already on the UI thread and otherwise
				// posts it.
				owner.activity.runOnUiThread(task);
			} break;
			default: {
				final TaskRunnable task = new TaskRunnable(owner, 9, owner.file);
				owner.activity.runOnUiThread(task);
			}
		}
	}
}
