/*
 * Returns the app op mode, such as AppOpsManager.MODE_ALLOWED, for usage stats of the given uid
 * and package, without throwing.
 */
package support;

import android.app.AppOpsManager;

/**
 * The usage-stats app op on Q and later, where checkOpNoThrow is deprecated.
 */
public abstract class AppOpsCompat {
	public static int checkOp(final AppOpsManager appOps, final int uid, final String packageName) {
		return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
	}
}
