package rs.lib.util;

import java.util.Locale;

public class StringUtil {

    /** Two-digit, zero-padded index, as in resource names ending "_00". */
    public static String formatIndex(int index) {
        return String.format(Locale.US, "%02d", index);
    }

    public static boolean isLatin(String s) {
        return CharUtil.isLatin(s);
    }
}
