// Stand-in for the UVC camera library's utilities: the running Application.
package com.serenegiant.utils;

import android.app.Application;

public class UVCUtils {
	public static Application getApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no running application", e);
		}
	}
}
