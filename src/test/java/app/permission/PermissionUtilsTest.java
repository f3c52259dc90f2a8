/*
 * Checks PermissionUtils' pure helpers: the empty-group case, which permissions count as special,
 * and the manifest check, whose exception types and exact messages the test pins down.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionUtilsTest {
    @Test
    public void anEmptyGroupIsNotGrantedAndOnlySettingsPermissionsAreSpecial() {
        // An empty list gives false, even with null as the first argument.
        assertFalse(PermissionUtils.isGroupGranted(null, new ArrayList<>()));
        assertTrue(PermissionUtils.isSpecialPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE));
        assertTrue(PermissionUtils.isSpecialPermission("android.permission.NOTIFICATION_SERVICE"));
        assertFalse(PermissionUtils.isSpecialPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void checkManifestPermissionNamesWhatToChange() {
        final HashMap<String, Integer> declared = new HashMap<>();
        // The map holds each declared permission's maxSdkVersion, with null for a declaration that
        // has none.
        declared.put(Manifest.permission.CAMERA, null);
        declared.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 28);
        // No maxSdkVersion meets any need.
        PermissionUtils.checkManifestPermission(declared, Manifest.permission.CAMERA, Integer.MAX_VALUE);
        // An undeclared permission throws IllegalStateException naming the uses-permission line to
        // add.
        assertEquals("Please register permissions in the AndroidManifest.xml file <uses-permission android:name=\"android.permission.RECORD_AUDIO\" />",
                assertThrows(IllegalStateException.class, () -> PermissionUtils.checkManifestPermission(declared, Manifest.permission.RECORD_AUDIO, 1)).getMessage());
        final String prefix = "The AndroidManifest.xml file <uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" android:maxSdkVersion=\"28\" /> does not meet the requirements, ";
        // A declared limit of 28 against a need of 30 throws IllegalArgumentException asking for
        // at least 30.
        assertEquals(prefix + "the minimum requirement for maxSdkVersion is 30",
                assertThrows(IllegalArgumentException.class, () -> PermissionUtils.checkManifestPermission(declared, Manifest.permission.WRITE_EXTERNAL_STORAGE, 30)).getMessage());
        // A need of Integer.MAX_VALUE cannot be met by any limit, so the message asks for the
        // attribute to be deleted instead.
        assertEquals(prefix + "please delete the android:maxSdkVersion=\"28\" attribute",
                assertThrows(IllegalArgumentException.class, () -> PermissionUtils.checkManifestPermission(declared, Manifest.permission.WRITE_EXTERNAL_STORAGE, Integer.MAX_VALUE)).getMessage());
    }
}
