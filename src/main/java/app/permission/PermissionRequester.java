/*
 * Contract for starting a permission request from an activity; both methods take the full
 * permission list, the subset still denied, a flag to skip the rationale step, and the callback
 * that receives the answer.
 */
package app.permission;

import android.app.Activity;

import java.util.ArrayList;

public interface PermissionRequester {
    void requestPermissions(Activity activity, ArrayList<String> all, ArrayList<String> denied, boolean skipRationale, PermissionResultCallback callback);

    void requestPermissionsWithRationale(Activity activity, ArrayList<String> all, ArrayList<String> denied, boolean skipRationale, PermissionResultCallback callback);
}
