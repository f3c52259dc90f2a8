/*
 * Implements the interceptor hooks by starting PermissionFragment with the full permission list.
 * The rationale entry takes the same path. instance is volatile, so a value set on one thread is
 * seen by the others.
 */
package app.render;

import android.app.Activity;

import app.core.ContextHolder;
import app.permission.PermissionFragment;
import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import java.util.ArrayList;

/**
 * A recording's saved result, and the host's permission interceptor: every runtime request goes
 * through PermissionFragment. One shared instance is created by the first UvcCameraHost.
 */
public final class EncodedFrame implements PermissionRequester {
	public static volatile EncodedFrame instance;

	@Override
	public final void requestPermissions(final Activity activity, final ArrayList<String> all, final ArrayList<String> denied,
			final boolean skipRationale, final PermissionResultCallback callback) {
		// The callback goes inside a ContextHolder, and this object is passed as the requester the
		// fragment works for.
		PermissionFragment.beginRequest(activity, all, this, new ContextHolder(9, callback));
	}

	@Override
	public final void requestPermissionsWithRationale(final Activity activity, final ArrayList<String> all,
			final ArrayList<String> denied, final boolean skipRationale, final PermissionResultCallback callback) {
		// Delegates, so both entry points behave the same.
		requestPermissions(activity, all, denied, skipRationale, callback);
	}
}
