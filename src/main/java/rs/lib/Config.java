package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Device and screen facts read once at start-up by {@link #init(Context)}, plus a few feature switches.
 * Density ids 0..4 are ldpi, mdpi, hdpi, xhdpi, xxhdpi.
 */
public class Config {

    public static final String[] dpiNames = new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
    /**
     * UI scale of each density's asset set. The UI's pixel sizes (fonts, panels, atlas slices) are
     * designed for xhdpi, so xhdpi is 1 and the others are their density / 2.
     */
    private static final float[] DPI_SCALES = new float[] {0.375f, 0.5f, 0.75f, 1f, 1.5f};

    /** Display scale factor (DisplayMetrics.density). */
    public static float density = 1;
    /** Screen dots per inch (DisplayMetrics.densityDpi). */
    public static float screenDpi = DisplayMetrics.DENSITY_DEFAULT;
    public static int dpi = DisplayMetrics.DENSITY_DEFAULT;
    /** Density id chosen for textures; start-up code may lower it. */
    public static int dpiId = 1;
    /** Density id of the device itself, index into dpiNames. */
    public static int dpiIndex = 1;
    /** The shorter screen side in pixels. */
    public static float squareSide = 320;
    /** Distance in pixels a touch may move before it counts as a drag. */
    public static float touchSlop = 8;

    public static boolean isTablet = false;
    public static boolean isPhone = true;
    public static boolean isTv = false;
    public static boolean tv = false;
    public static boolean largeScreen = false;
    public static boolean smallScreen = false;
    public static boolean isLargeDisplay = false;
    public static boolean isHighDensity = false;
    public static boolean isMiui = false;
    public static boolean lowPower = false;
    public static boolean forceInterstitial = false;
    public static boolean homeUpDisabled = false;
    public static boolean isParallaxDisabled = false;
    public static boolean shiftLabelsDown = false;
    public static boolean unlimited = false;
    public static boolean useDpiBannerHeight = false;

    private static int ourScreenWidth = 0;
    private static int ourScreenHeight = 0;
    private static int ourDisplayWidth = 0;
    private static int ourDisplayHeight = 0;
    private static final Screen ourScreen = new Screen();

    /** Screen description handed to the UI manager. */
    public static class Screen {
        /** UI scale, {@link Config#getDpiScale(int)} of the device's density id. */
        public float scale = 1;
    }

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DisplayMetrics real = new DisplayMetrics();
        real.setTo(metrics);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(real);
        }
        Configuration configuration = context.getResources().getConfiguration();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean television = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        int touchSlopPx = ViewConfiguration.get(context).getScaledTouchSlop();
        init(metrics, real, configuration, television, touchSlopPx);
    }

    private static void init(DisplayMetrics metrics, DisplayMetrics real, Configuration configuration, boolean television, int touchSlopPx) {
        density = metrics.density;
        dpi = metrics.densityDpi;
        screenDpi = metrics.densityDpi;
        dpiIndex = dpiIdForDensity(metrics.density);
        dpiId = dpiIndex;
        ourDisplayWidth = metrics.widthPixels;
        ourDisplayHeight = metrics.heightPixels;
        ourScreenWidth = real.widthPixels;
        ourScreenHeight = real.heightPixels;
        squareSide = Math.min(ourScreenWidth, ourScreenHeight);
        touchSlop = touchSlopPx;
        ourScreen.scale = getDpiScale(dpiId);

        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        largeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        smallScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL;
        isLargeDisplay = largeScreen;
        isTv = television;
        tv = television;
        isTablet = !television && configuration.smallestScreenWidthDp >= 600;
        isPhone = !television && !isTablet;
        isHighDensity = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
        isMiui = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static int dpiIdForDensity(float d) {
        if (d <= 0.75f) return 0;
        if (d <= 1f) return 1;
        if (d <= 1.5f) return 2;
        if (d <= 2f) return 3;
        return 4;
    }

    public static int getDpiId() {
        return dpiIndex;
    }

    public static float getDpiScale(int id) {
        if (id < 0) id = 0;
        if (id >= DPI_SCALES.length) id = DPI_SCALES.length - 1;
        return DPI_SCALES[id];
    }

    /** Width of the app's display area in pixels. */
    public static int getDisplayWidth() {
        return ourDisplayWidth;
    }

    public static int getDisplayHeight() {
        return ourDisplayHeight;
    }

    /** The shorter side of the display area in pixels. */
    public static int getDisplaySize() {
        return Math.min(ourDisplayWidth, ourDisplayHeight);
    }

    /** Full screen width in pixels, system bars included. */
    public static int getScreenWidth() {
        return ourScreenWidth;
    }

    public static int getScreenHeight() {
        return ourScreenHeight;
    }

    public static Screen getScreen() {
        return ourScreen;
    }

    /**
     * Whether the app can learn of connectivity changes while in the background; Android 7 stopped
     * delivering CONNECTIVITY_ACTION to manifest receivers.
     */
    public static boolean isConnectionDetectionSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
