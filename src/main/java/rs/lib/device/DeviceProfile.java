package rs.lib.device;

/**
 * Per-device layout facts. The shift is how far the wallpaper can move up to stay clear of the
 * navigation bar: its height in pixels, or -1 on a device without one.
 */
public class DeviceProfile {

    private static DeviceProfile ourInstance;

    public static synchronized DeviceProfile getInstance() {
        if (ourInstance == null) {
            ourInstance = new DeviceProfile();
        }
        return ourInstance;
    }

    public int getShift() {
        DeviceInfo info = DeviceInfo.getInstance();
        return info.hasNavigationBar() ? info.getNavigationBarHeight() : -1;
    }
}
