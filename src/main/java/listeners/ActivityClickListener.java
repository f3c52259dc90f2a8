/*
 * Click listener whose kind chooses the action; only kind 3 does something, so a click with any
 * other kind does nothing.
 */
package listeners;

import android.app.Activity;
import android.view.View;

/**
 * kind 3 is a screen's back control: it closes the activity.
 */
public final class ActivityClickListener implements View.OnClickListener {
	public final int kind;
	public final Activity activity;

	public ActivityClickListener(final int kind, final Activity activity) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (kind == 3) {
			activity.finish();
		}
	}
}
