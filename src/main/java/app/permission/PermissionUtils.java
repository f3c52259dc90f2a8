/*
 * Answers whether a permission is granted, checks manifest declarations, and builds settings
 * intents. isPermissionGranted dispatches on the permission name. Special names are answered first
 * through their own system services. Below M everything else counts as granted. Version-gated
 * fallbacks handle permissions newer than the running release, and the rest go to
 * checkSelfPermission. isGroupGranted and the MANAGE_EXTERNAL_STORAGE check below R loop back into
 * isPermissionGranted. The parsed notification-listener set is shared state, kept in
 * NotificationManagerHelper's static fields and guarded by its lock.
 */
package app.permission;

import compat.PermissionCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import notification.NotificationApi24;
import notification.NotificationManagerHelper;
import support.AppOpsCompat;
import support.StringHelper;

/**
 * Static helpers for checking and requesting permissions.
 */
public abstract class PermissionUtils {

	/**
	 * A permission group for storage permissions
	 */
	public static final String[] STORAGE_PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Verifies that the permission is declared in the manifest and that its maxSdkVersion is high enough.
	 */
	public static void checkManifestPermission(final HashMap<String, Integer> sPermissionsMaxSdkVersion, final String permission,
	                                    final int needMaxSdkVersion) {
		// The map pairs each permission name declared in the manifest with its maxSdkVersion; a
		// name absent from the map fails with IllegalStateException.
		if (!sPermissionsMaxSdkVersion.containsKey(permission)) {
			throw new IllegalStateException(StringHelper.concat("Please register permissions in the AndroidManifest.xml file <uses-permission android:name=\"", permission,
					"\" />"
			));
		}

		final Integer currentMaxSdkVersion = sPermissionsMaxSdkVersion.get(permission);
		// A key mapped to null passes with no version comparison at all.
		if (currentMaxSdkVersion == null) {
			return;
		}

		// Example: a declared cap of 28 with needMaxSdkVersion 30 fails. When needMaxSdkVersion is
		// Integer.MAX_VALUE, any non-null cap below it fails and the message asks for the
		// attribute to be removed.
		if (currentMaxSdkVersion < needMaxSdkVersion) {
			final String detailErrorMessage;
			if (needMaxSdkVersion == Integer.MAX_VALUE) {
				detailErrorMessage = "please delete the android:maxSdkVersion=\"" + currentMaxSdkVersion + "\" attribute";
			} else {
				detailErrorMessage = StringHelper.concatInt(needMaxSdkVersion, "the minimum requirement for maxSdkVersion is ");
			}

            final StringBuilder sb = new StringBuilder();
            sb.append("The AndroidManifest.xml file <uses-permission android:name=\"");
            sb.append(permission);
            sb.append("\" android:maxSdkVersion=\"");
            sb.append(currentMaxSdkVersion);
            sb.append("\" /> does not meet the requirements, ");
            sb.append(detailErrorMessage);
			// Callers see two exception types: IllegalStateException for an undeclared permission
			// and IllegalArgumentException for a cap that is too low.
			throw new IllegalArgumentException(sb.toString());
		}
	}

	public static Intent createAppSettingsIntent(final Activity activity) {
		// Opens the system app-details page for this package; createManageStorageIntent also falls
		// back to it.
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(getPackageUri(activity));
		return intent;
	}

	public static Uri getPackageUri(final Activity activity) {
		// Settings screens read the target app from a URI in the "package:" scheme.
		return Uri.parse("package:" + activity.getPackageName());
	}

	/**
	 * Create an {@link Intent} to turn on the <b>All files access</b> switch.
	 *
	 * @param activity The activity.
	 * @return An {@link Intent}.
	 */
	// - Create an {@link Intent} to turn on the <b>All files access</b> switch
	public static Intent createManageStorageIntent(Activity activity) {
		Intent intent = null;
		// On R and later the all-files-access screen is tried first. The app-details intent
		// replaces it below R, or when PermissionHelper.isIntentAvailable reports false for it, so
		// a non-null intent is always returned.
		if (PermissionUtils.isAndroidROrLater()) {
			intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(PermissionUtils.getPackageUri(activity));
		}

		if ((intent == null) || !PermissionHelper.isIntentAvailable(activity, intent)) {
			intent = PermissionUtils.createAppSettingsIntent(activity);
		}

		return intent;
	}

	// - os version judging
	public static boolean isAndroidQOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean isAndroidROrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	public static boolean isAndroidSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public static boolean isAndroidMOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isAndroidOOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Gets whether you have been granted a particular permission.
	 *
	 * @param context The context.
	 * @param permission The name of the permission being checked.
	 * @return {@code true} If you have been granted the required permission, {@code false} otherwise.
	 */
	public static boolean isPermissionGranted(final Context context,
                                       final String permission) {
        // granted stays true everywhere except the notification branch, so each ternary fallback
        // further down reports granted.
        boolean granted = true;
		// This name is not a real manifest permission; it is answered from whether notifications
		// are enabled for the app, not from the package manager.
		if ("android.permission.NOTIFICATION_SERVICE".equals(permission)) {
            final NotificationManagerHelper manager = new NotificationManagerHelper(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				granted = NotificationApi24.areNotificationsEnabled(manager.notificationManager);
			} else {
				// Before N, AppOpsManager.checkOpNoThrow(int, int, String) and
				// OP_POST_NOTIFICATION are hidden, so they are reached by reflection.
				final AppOpsManager nOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				final ApplicationInfo appInfo = context.getApplicationInfo();
				final String pkg = context.getApplicationContext().getPackageName();
				final int uid = appInfo.uid;
				try {
					final Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
					final Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    // Field.get ignores its argument for a static field, so passing Integer.class
                    // has no effect.
                    final Integer opPostNotification = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);

                    final Object invoke = checkOpNoThrowMethod.invoke(nOps, opPostNotification, uid, pkg);

					// Only MODE_ALLOWED counts; every other op mode is reported as not granted.
					granted = ((Integer) invoke) == AppOpsManager.MODE_ALLOWED;
				} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException
						 | RuntimeException e) {
					// Any reflection or runtime failure is reported as granted, so this check
					// cannot block on a device that lacks the hidden API.
					return true;
				}
			}
			return granted;
		}

		if (Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
			final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// On Q and later the check goes through AppOpsCompat.checkOp; earlier releases use
			// checkOpNoThrow with the usage-stats op string. Either way MODE_DEFAULT does not
			// count as granted.
			final int mode = PermissionUtils.isAndroidQOrLater() ? AppOpsCompat.checkOp(
					appOps, context.getApplicationInfo().uid, context.getPackageName()
			) : appOps.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS, context.getApplicationInfo().uid, context.getPackageName()
			);
            return mode == AppOpsManager.MODE_ALLOWED;
		}

        if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(permission)) {
			// The setting holds flattened component names separated by ':'; the app counts as
			// granted when any listed component belongs to its package.
			final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			final HashSet enabledPackages;
			// the parsed package set is cached until the setting value changes
			synchronized (NotificationManagerHelper.lock) {
				// Parsing reruns only when the setting string differs from the cached one; a null
				// setting keeps the previous set. Example: "a/.X:b/.Y" gives {a, b}.
				if (flat != null && !flat.equals(NotificationManagerHelper.cachedListeners)) {
					// Limit -1 keeps trailing empty pieces; those have no '/', so
					// unflattenFromString returns null and the null check skips them.
					final String[] components = flat.split(":", -1);
					final HashSet<String> packages = new HashSet<>(components.length);
					for (final String component : components) {
						final ComponentName cn = ComponentName.unflattenFromString(component);
						if (cn != null) {
							packages.add(cn.getPackageName());
						}
					}
					NotificationManagerHelper.cachedPackages = packages;
					NotificationManagerHelper.cachedListeners = flat;
				}
				// The set is read inside the lock so it always matches the string stored beside
				// it.
				enabledPackages = NotificationManagerHelper.cachedPackages;
			}
			return enabledPackages.contains(context.getPackageName());
		}

		// Runtime permissions start at M, so below it every permission not handled above is
		// reported as granted.
		if (!isAndroidMOrLater()) {
			return true;
		}

		if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
			// Below R, all-files access is judged by the two storage permissions together through
			// isGroupGranted.
			return isAndroidROrLater() ? Environment.isExternalStorageManager()
					: isGroupGranted(context, PermissionHelper.asArrayList(STORAGE_PERMISSIONS));
		}

		if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
			// Each settings-granted permission is queried through its own system API rather than
			// checkSelfPermission, which does not reflect these switches.
			return isAndroidOOrLater() ? context.getPackageManager().canRequestPackageInstalls() : granted;
		}

		if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
			return isAndroidMOrLater() ? Settings.canDrawOverlays(context) : granted;
		}

		if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
			return isAndroidMOrLater() ? Settings.System.canWrite(context) : granted;
		}

		if (Manifest.permission.SCHEDULE_EXACT_ALARM.equals(permission)) {
			return isAndroidSOrLater() ? PermissionCompat.getAlarmManager(context).canScheduleExactAlarms() : granted;
		}

		if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(permission)) {
			return isAndroidMOrLater() ? PermissionCompat.getNotificationManager(context).isNotificationPolicyAccessGranted() : granted;
		}

		// The Bluetooth permissions tested here do not exist below S. BLUETOOTH_SCAN is answered
		// by PermissionCompat's legacy check, and CONNECT and ADVERTISE are always granted there.
		if (!isAndroidSOrLater()) {
			if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
                return PermissionCompat.checkLegacyBluetoothScan(context) == PackageManager.PERMISSION_GRANTED;
			}

			if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission) ||
					Manifest.permission.BLUETOOTH_ADVERTISE.equals(permission)) {
				return true;
			}
		}

		// The same mapping applies below Q for background location, activity recognition and media
		// location.
		if (!isAndroidQOrLater()) {

			if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                return PermissionCompat.checkLegacyBackgroundLocation(context) == PackageManager.PERMISSION_GRANTED;
			}

			if (Manifest.permission.ACTIVITY_RECOGNITION.equals(permission)) {
                return PermissionCompat.checkLegacyActivityRecognition(context) == PackageManager.PERMISSION_GRANTED;
			}

			if (Manifest.permission.ACCESS_MEDIA_LOCATION.equals(permission)) {
				return true;
			}
		}

        final int platform_version_code = Build.VERSION.SDK_INT;

		// ACCEPT_HANDOVER was added in P, so earlier releases report it granted.
		if ((platform_version_code < Build.VERSION_CODES.P) &&
				Manifest.permission.ACCEPT_HANDOVER.equals(permission)) {
			return true;
		}

		// Below O, ANSWER_PHONE_CALLS is granted outright and READ_PHONE_NUMBERS falls back to
		// PermissionCompat's legacy check.
		if (!isAndroidOOrLater()) {

			if (Manifest.permission.ANSWER_PHONE_CALLS.equals(permission)) {
				return true;
			}

			if (Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
                return PermissionCompat.checkLegacyPhoneNumbers(context) == PackageManager.PERMISSION_GRANTED;
			}
		}

		// Every permission that no branch above handles ends in the ordinary runtime check.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns whether every permission in the list is granted; an empty list counts as not granted.
	 *
	 * @param context       The context.
	 * @param permissions   The permissions to check.
	 */
	public static boolean isGroupGranted(final Context context, final ArrayList<String> permissions) {
		if (permissions.isEmpty()) {
			return false;
		}
		// The loop stops at the first member that is not granted. Each member goes through
		// isPermissionGranted, so special names in a group get their own checks.
		for (final String s : permissions) {
			if (!isPermissionGranted(context, s)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isSpecialPermission(final String s) {
        // These are exactly the nine names that isPermissionGranted answers through a dedicated
        // system API or setting instead of checkSelfPermission.
        return Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(s)
				|| Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(s)
				|| Manifest.permission.SYSTEM_ALERT_WINDOW.equals(s)
				|| Manifest.permission.WRITE_SETTINGS.equals(s)
				|| "android.permission.NOTIFICATION_SERVICE".equals(s)
				|| Manifest.permission.PACKAGE_USAGE_STATS.equals(s)
				|| Manifest.permission.SCHEDULE_EXACT_ALARM.equals(s)
                || "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(s)
				|| Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(s);
	}
}
