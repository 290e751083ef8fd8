package rs.lib.ui;

public class ScreenUtil {

    /**
     * The top inset of content drawn under the status bar, in pixels; an unknown (negative)
     * height counts as none.
     */
    public static int toInset(int statusBarHeight) {
        return Math.max(0, statusBarHeight);
    }
}
