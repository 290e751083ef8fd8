package rs.lib.util;

import java.util.Locale;

public class NumberUtil {

    /** Four-digit, zero-padded number, as in atlas frame names ("walk_0003"). */
    public static String format(int n) {
        return String.format(Locale.US, "%04d", n);
    }
}
