/*
 * Static pass-through asking the given manager whether the app's notifications are enabled.
 */
package notification;

import android.app.NotificationManager;

public abstract class NotificationApi24 {
	public static boolean areNotificationsEnabled(final NotificationManager manager) {
		return manager.areNotificationsEnabled();
	}
}
