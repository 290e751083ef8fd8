package yo.lib.skyeraser.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates a new empty file prefix + unique part + suffix in the app's external pictures folder
     * (shared through the file provider), or null when it cannot be created.
     */
    public static File createFile(Context context, String prefix, String suffix) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) return null;
        try {
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            Logger.error("FileUtils", "createFile: %s", e);
            return null;
        }
    }
}
