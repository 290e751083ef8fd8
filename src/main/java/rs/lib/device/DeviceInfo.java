package rs.lib.device;

import android.content.res.Resources;

/**
 * Facts about the device's system bars, read from the system resources.
 */
public class DeviceInfo {

    private static DeviceInfo ourInstance;

    public static synchronized DeviceInfo getInstance() {
        if (ourInstance == null) {
            ourInstance = new DeviceInfo();
        }
        return ourInstance;
    }

    private final boolean myHasNavigationBar;
    private final int myNavigationBarHeight;

    private DeviceInfo() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        myHasNavigationBar = id != 0 && res.getBoolean(id);
        id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        myNavigationBarHeight = id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public boolean hasNavigationBar() {
        return myHasNavigationBar;
    }

    /** Height of the navigation bar in pixels, 0 if unknown. */
    public int getNavigationBarHeight() {
        return myNavigationBarHeight;
    }
}
