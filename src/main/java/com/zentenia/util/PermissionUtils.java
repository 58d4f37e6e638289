/*
 * Turns a permission request's result into one of two callbacks.
 */
package com.zentenia.util;

import android.content.pm.PackageManager;

public class PermissionUtils {

    /** For our request: onGranted when all were granted, else onDenied (also when cancelled). */
    public static void onRequestPermissionsResult(boolean isOurRequest, int[] grantResults,
                                                  Runnable onGranted, Runnable onDenied) {
        if (!isOurRequest) {
            return;
        }
        // Starting from false on an empty array makes a cancelled request a denial, and {0, -1}
        // ends false because one result is denied. Both runnables must be non-null, since either
        // may run.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        (granted ? onGranted : onDenied).run();
    }
}
