package trace;

import android.util.Log;

/**
 * Debug logging plus a mapping of sort modes to switch indexes; toIndex(2) gives 1, and 0 or 4
 * give -1.
 */
public abstract class LogTracer {
	/** Logs the code a deferred report carries. */
	public static void trace(final int code) {
		Log.d("LogTracer", "trace " + code);
	}

	/**
	 * The gallery's sort mode 1..3 (name, date, size) as the switch index 0..2; anything else is -1.
	 */
	public static int toIndex(final int sortMode) {
		return sortMode >= 1 && sortMode <= 3 ? sortMode - 1 : -1;
	}
}
