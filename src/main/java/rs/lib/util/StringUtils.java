package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import rs.lib.Log2;

public class StringUtils {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random ourRandom = new Random();

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean equals(String a, String b) {
        return equal(a, b);
    }

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String stackTraceToString(Throwable e) {
        return getStackTrace(e);
    }

    public static String throwableToString(Throwable e) {
        return getStackTrace(e);
    }

    /** The current thread's call stack, for logging. */
    public static String getStackTraceString() {
        return getStackTrace(new Throwable("stack trace"));
    }

    /** The power of two nearest to n, at least 1; a tie goes to the lower one. */
    public static int nearestPower2(int n) {
        if (n <= 1) {
            return 1;
        }
        int lower = Integer.highestOneBit(n);
        int upper = lower << 1;
        return (upper - n < n - lower) ? upper : lower;
    }

    /** The number in s, or NaN when s is null or not a number. */
    public static float parseFloat(String s) {
        if (s == null) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /** Ten random lower-case letters and digits. */
    public static String randomString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(RANDOM_CHARS.charAt(ourRandom.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Reads the stream to its end as UTF-8 and closes it. A read error is logged and ends the text. */
    public static String readString(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log2.logException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {}
        }
        try {
            return os.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return os.toString();
        }
    }
}
