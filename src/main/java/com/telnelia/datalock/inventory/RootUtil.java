package com.telnelia.datalock.inventory;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build or a su binary in the system folders.
 */
public final class RootUtil {
    /**
     * Any one of these files on the device is enough to count it as rooted.
     */
    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/system/app/Superuser.apk"};

    public static boolean isDeviceRooted() {
        // Build.TAGS can be null, so it is checked first.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
