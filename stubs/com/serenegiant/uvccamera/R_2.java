// Stand-in for the UVC camera library's own resource class: its strings live in the app's resources.
package com.serenegiant.uvccamera;

public final class R_2 {
	public static final class string {
		public static final int error_busy_need_replug = com.miravel.app.R.string.error_busy_need_replug;
		public static final int error_unknown_need_replug = com.miravel.app.R.string.error_unknown_need_replug;
	}
}
