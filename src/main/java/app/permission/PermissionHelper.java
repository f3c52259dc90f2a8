/*
 * Two stateless static helpers for permission handling: a check that an intent can be resolved,
 * and a conversion from an array to a list.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PermissionHelper {
	/** Whether some activity handles the intent. */
	public static boolean isIntentAvailable(final Activity activity, final Intent intent) {
		// MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit intent with
		// the default category.
		return !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static ArrayList<String> asArrayList(final String[] values) {
		// Copies into a new ArrayList so the result can grow, unlike the fixed-size view that
		// Arrays.asList returns.
		return new ArrayList<>(Arrays.asList(values));
	}
}
