package app.permission;

/**
 * onResult tells whether the permission was granted. onRequestComplete signals that the request
 * has finished.
 */
public abstract interface PermissionResultCallback {
	abstract public void onResult(boolean paramBoolean);

	abstract public void onRequestComplete();
}
