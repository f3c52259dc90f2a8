/*
 * A fragment with no UI that beginRequest adds to the activity. On its first onResume it either
 * opens the all-files settings screen for a special permission that is not yet granted, or
 * requests the runtime permissions. onActivityResult continues with the runtime request after the
 * settings screen. onRequestPermissionsResult combines the runtime results with the current state
 * of the special permissions, removes the fragment and calls the callback at most once. The
 * requested and callback fields are the only state kept across these steps.
 */
package app.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.ContextHolder;

import java.util.ArrayList;

/**
 * A headless fragment that asks the system for a set of permissions, removes itself and reports
 * once: onGranted when any was granted, with whether all were, and onDenied when any was
 * denied. Special permissions (all-files access) are asked through their settings screen first.
 */
public final class PermissionFragment extends Fragment {
	/**
	 * The two request codes tell the system dialog's result apart from the return from the
	 * settings screen.
	 */
	public static final int REQUEST_CODE = 1025;
	public static final int SETTINGS_REQUEST_CODE = 1026;

	public ArrayList<String> permissions;
	public PermissionResultCallback callback;
	/**
	 * Set on the first onResume, so that resuming after the dialog or the settings screen does not
	 * start a second request.
	 */
	public boolean requested;

	/**
	 * callbackHolder.value must be a PermissionResultCallback, or the cast throws.
	 * commitAllowingStateLoss lets the fragment be added even after the activity has saved its
	 * state.
	 */
	public static void beginRequest(final Activity activity, final ArrayList<String> permissions,
			final PermissionRequester interceptor, final ContextHolder callbackHolder) {
		// The interceptor only chose this route; the fragment reports straight to the callback.
		final PermissionFragment fragment = new PermissionFragment();
		fragment.permissions = permissions;
		fragment.callback = (PermissionResultCallback) callbackHolder.value;
		// Putting hashCode in the tag gives each request its own tag, so several requests can be
		// in progress at once.
		activity.getFragmentManager().beginTransaction().add(fragment, "PermissionFragment" + fragment.hashCode()).commitAllowingStateLoss();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (requested) return;
		requested = true;
		for (String permission : permissions) {
			// Only the first special permission that is not yet granted opens settings. Any others
			// are only checked when the result is built.
			if (PermissionUtils.isSpecialPermission(permission) && !PermissionUtils.isPermissionGranted(getActivity(), permission)) {
				startActivityForResult(PermissionUtils.createManageStorageIntent(getActivity()), SETTINGS_REQUEST_CODE);
				// Returning here delays the runtime request until onActivityResult reports that
				// the settings screen has closed.
				return;
			}
		}
		requestRuntimePermissions();
	}

	/** Back from the settings screen: the runtime permissions are asked next. */
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == SETTINGS_REQUEST_CODE) {
			requestRuntimePermissions();
		}
	}

	private void requestRuntimePermissions() {
		final ArrayList<String> runtime = new ArrayList<>();
		for (String permission : permissions) {
			if (!PermissionUtils.isSpecialPermission(permission)) {
				runtime.add(permission);
			}
		}
		// If there is nothing to ask the system, the result is built at once from the special
		// permissions alone. An empty permission list sets neither flag, so the callback hears
		// nothing.
		if (runtime.isEmpty()) {
			onRequestPermissionsResult(REQUEST_CODE, new String[0], new int[0]);
		} else {
			requestPermissions(runtime.toArray(new String[0]), REQUEST_CODE);
		}
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] names, final int[] results) {
		boolean granted = false;
		boolean denied = false;
		// Mixed results set both flags. Example: [GRANTED, DENIED] gives granted=true and
		// denied=true, so the callback gets onGranted(false) and then onDenied().
		for (int result : results) {
			granted |= result == PackageManager.PERMISSION_GRANTED;
			denied |= result != PackageManager.PERMISSION_GRANTED;
		}
		// Special permissions never appear in results, so their current state is read again here.
		for (String permission : permissions) {
			if (PermissionUtils.isSpecialPermission(permission)) {
				final boolean held = PermissionUtils.isPermissionGranted(getActivity(), permission);
				granted |= held;
				denied |= !held;
			}
		}
		final PermissionResultCallback callback = this.callback;
		// The fragment is removed only while it is still attached to an activity.
		if (isAdded()) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
		if (callback != null) {
			// The field is cleared before the callback is called, so a second delivery of the
			// result reports nothing.
			this.callback = null;
			if (granted) {
				callback.onGranted(!denied);
			}
			if (denied) {
				callback.onDenied();
			}
		}
	}
}
