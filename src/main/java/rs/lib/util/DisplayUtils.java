/*
 * Reads screen metrics from a Context: density, sizes in pixels or dp, and the device's size
 * class.
 */
package rs.lib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    /** Screen dots per inch (densityDpi). */
    public static int getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Width and height of the app's display area in pixels. */
    public static int[] getDisplaySize(Context context) {
        // Resource metrics can leave out system bars such as the navigation bar, so these may be
        // smaller than getScreenSize.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /** Width and height of the whole screen in pixels, system bars included. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics fills in the full physical display size, decor included.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static boolean isLargeScreen(Context context) {
        // Masks the size-class bits out of screenLayout; the classes rise from small to xlarge, so
        // an xlarge screen counts as large too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest width, so the result does not change with orientation; a 600 by 960 dp
        // screen is a tablet both ways.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
