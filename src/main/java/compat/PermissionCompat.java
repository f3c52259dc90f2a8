/*
 * Static helpers that fetch system services and answer a newer permission check with the
 * permission that covered it on older releases. Each check returns
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as checkSelfPermission does. No version
 * is tested here.
 */
package compat;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * System services and the older permissions that newer ones replace on earlier versions.
 */
public abstract class PermissionCompat {
	public static AlarmManager getAlarmManager(final Context context) {
		// getSystemService can return null, and the cast passes the null through.
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static NotificationManager getNotificationManager(final Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Before S, scanning for Bluetooth devices needs fine location. */
	public static int checkLegacyBluetoothScan(final Context context) {
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Before Q, background location comes with foreground location. */
	public static int checkLegacyBackgroundLocation(final Context context) {
		// Granted if either fine or coarse location is granted; denied only when both are missing.
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
	}

	/** Before Q, activity recognition needed the body sensors permission. */
	public static int checkLegacyActivityRecognition(final Context context) {
		return context.checkSelfPermission(Manifest.permission.BODY_SENSORS);
	}

	/** Before O, phone numbers come with the phone state permission. */
	public static int checkLegacyPhoneNumbers(final Context context) {
		return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
	}
}
