package rs.lib.device;

import android.os.Build;

/**
 * How the system draws over the app; the status bar can be transparent from Android 4.4 on.
 */
public class DisplaySettings {

    private static DisplaySettings ourInstance;

    public static synchronized DisplaySettings getInstance() {
        if (ourInstance == null) {
            ourInstance = new DisplaySettings();
        }
        return ourInstance;
    }

    public boolean transparentStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
}
