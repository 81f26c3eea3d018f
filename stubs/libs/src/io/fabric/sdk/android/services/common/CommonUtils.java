// Stand-in for Fabric's CommonUtils: isRooted looks for an su binary in the usual places.
package io.fabric.sdk.android.services.common;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};

    public static boolean isRooted(Context context) {
        // The context is unused. Fabric also checks for test-keys build tags and Superuser.apk,
        // and ignores su on emulators.
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists())
                return true;
        }
        return false;
    }
}
