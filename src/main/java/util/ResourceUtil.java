package util;

import android.content.Context;

import java.io.File;

public final class ResourceUtil {

    /** The id of the resource of that type ("id", "string", "layout"…) and name; 0 when missing. */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Deletes everything inside path, and path itself when deleteSelf is set. */
    public static void cleanDir(String path, boolean deleteSelf) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanDir(file.getPath(), true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /** Creates the folder and its parents when missing. */
    public static void ensureDir(String path) {
        new File(path).mkdirs();
    }
}
