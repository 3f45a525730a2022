/*
 * Only reports whether the camera permission is granted; it never requests it.
 */
package com.tortetor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/** Permission checks of the camera screens. */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean hasRequiredPermissions(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
