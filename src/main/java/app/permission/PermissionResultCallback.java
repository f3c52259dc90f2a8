package app.permission;

/**
 * onGranted is the grant answer, made when at least one requested permission was granted; its flag
 * tells whether all were. onDenied is the denial answer, made when at least one was
 * denied. A request with some of each gets both.
 */
public abstract interface PermissionResultCallback {
	abstract public void onGranted(boolean allGranted);

	abstract public void onDenied();
}
