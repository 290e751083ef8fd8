package rs.lib.util;

public class UidUtils {

    private static long ourLastTime = 0;

    /** A unique id from a time in ms; calls with the same or an earlier time get the next free ms. */
    public static synchronized String fromTime(long time) {
        if (time <= ourLastTime) {
            time = ourLastTime + 1;
        }
        ourLastTime = time;
        return Long.toString(time, 36);
    }
}
