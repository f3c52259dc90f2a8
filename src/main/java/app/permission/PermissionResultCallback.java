package app.permission;

/**
 * onResult is the grant answer, made when at least one requested permission was granted; its flag
 * tells whether all were. onRequestComplete is the denial answer, made when at least one was
 * denied. A request with some of each gets both.
 */
public abstract interface PermissionResultCallback {
	abstract public void onResult(boolean paramBoolean);

	abstract public void onRequestComplete();
}
