package face.liveness;

import android.os.Build;

import java.io.File;

public final class SecurityCheck {

    /**
     * A device built with test keys, or with an su binary, is taken as rooted and unsafe.
     */
    public static boolean isDeviceSafe() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return false;
        }
        return !new File("/system/bin/su").exists() && !new File("/system/xbin/su").exists();
    }
}
