package yo.lib.skyeraser.util;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The sky eraser's log. Messages are String.format patterns filled with the given arguments.
 */
public class Logger {

    public static void log(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) return format;
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its arguments is logged as it is.
            return format;
        }
    }
}
