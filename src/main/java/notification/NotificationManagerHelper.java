/*
 * Fetches the notification manager once per instance. The listener cache fields are static, so
 * every instance shares them, and lock is a single shared object.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;

/**
 * The notification manager, and the cached set of packages with an enabled notification listener
 * (parsed from the secure setting, rebuilt when the setting's text changes).
 */
public final class NotificationManagerHelper {
	public static final Object lock = new Object();
	public static String cachedListeners;
	public static HashSet<String> cachedPackages = new HashSet<>();

	public final NotificationManager notificationManager;

	public NotificationManagerHelper(final Context context) {
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
