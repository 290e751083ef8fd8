/*
 * Wraps android.util.Log. The plain methods write under the tag "yo", at the level their names
 * suggest, while the methods that take a tag use the caller's tag; many of the names simply
 * forward to another method. The switches and counters are plain fields that other code reads and
 * writes, and none of the log methods here check them. dumpMap and trace build readable text out
 * of maps and call stacks.
 */
package rs.lib;

import android.util.Log;

import java.util.Map;

import rs.lib.util.StringUtils;

/**
 * The app's log (android.util.Log, tag "yo") and its debug switches and thread/download counters.
 * Switches are plain static fields, all off by default.
 */
public class Log2 {

    private static final String TAG = "yo";

    // Switches
    public static boolean enabled = false;
    public static boolean debug = false;
    public static boolean debugEnabled = false;
    public static boolean debugHud = false;
    public static boolean debugOverlay = false;
    public static boolean debugStage = false;
    public static boolean devMode = false;
    public static boolean disableWeatherAutoUpdate = false;
    public static boolean extendHudScroll = false;
    public static boolean focusDisabled = false;
    /** Read by the GL threads, each frame. */
    public static volatile boolean fpsCounter = false;
    public static boolean hideDetails = false;
    public static boolean hideFeedback = false;
    public static boolean isDebug = false;
    public static boolean isDemoMode = false;
    public static boolean isDeveloper = false;
    public static boolean isLowEnd = false;
    public static boolean isStrict = false;
    public static boolean isTestMode = false;
    public static boolean isVerbose = false;
    public static boolean isWeatherLogging = false;
    public static boolean logEnabled = false;
    public static boolean noAutoUpdate = false;
    public static boolean noWeatherAutoUpdate = false;
    public static boolean profile = false;
    public static boolean storeShotsEnabled = false;
    public static boolean suppressBranding = false;
    public static boolean suppressCopyright = false;
    public static boolean trace = false;
    public static boolean traceTasks = false;
    public static boolean verbose = false;
    public static boolean videoCaptureEnabled = false;
    public static boolean weatherUpdateDisabled = false;

    /** Log text shown with the settings dump when logEnabled. */
    public static String logText = "";

    // Debug sizes and speeds
    public static int forcedWidth = -1;
    public static int forcedHeight = -1;
    public static float timeScale = 1;
    public static float frameScale = 1;
    public static float seekScale = Float.NaN;

    // Counters
    public static int runningDownloadCount = 0;
    public static int totalDownloadCount = 0;
    public static int runningThreadCount = 0;
    public static int totalThreadCount = 0;
    public static int runningThreads = 0;
    public static int totalThreads = 0;
    public static int threadCount = 0;
    public static int pendingTasks = 0;

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(Throwable e) {
        // The throwable's toString() becomes the message, and its stack trace is attached by
        // Log.e.
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(String message, Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }

    public static void log(String tag, String format, Object... args) {
        // The message goes through format(), so the text is formatted only when arguments are
        // given.
        Log.i(tag, format(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        // logFormat and logf are other names for log(tag, format, args).
        log(tag, format, args);
    }

    public static void logf(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * Logs at verbose level, the lowest level Log offers.
     */
    public static void print(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    /**
     * Forwards to warn, so both names log at warning level under "yo".
     */
    public static void warning(String message) {
        warn(message);
    }

    /**
     * severe, error and logError(String) all log at error level with no stack trace.
     */
    public static void severe(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * exception and logException both forward to error(Throwable) and keep the stack trace.
     */
    public static void exception(Throwable e) {
        error(e);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logError(String message, Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    /** Logs the current call stack. */
    public static void trace() {
        // Uses "trace" as the message.
        trace("trace");
    }

    public static void trace(String message) {
        // The message comes first, then a newline, then the text that
        // StringUtils.getStackTraceString() returns; a null message prints as "null".
        Log.d(TAG, message + "\n" + StringUtils.getStackTraceString());
    }

    public static String dumpMap(Map<?, ?> map) {
        // A null map gives the text "null" rather than an exception.
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // Writes one "key=value" line per entry, in the map's own iteration order, each ending in
        // a newline; an empty map gives "".
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is returned as it is, so log("t", "100%") logs "100%" and
        // String.format never sees the lone %. With arguments, log("t", "%d items", 3) logs "3
        // items".
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }
}
