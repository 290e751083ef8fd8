package rs.lib.util;

public class UriUtils {

    /** Whether the string has a scheme ("scheme://..."); anything else is a class id or a path. */
    public static boolean isUrl(String s) {
        if (s == null) {
            return false;
        }
        int index = s.indexOf("://");
        if (index <= 0) {
            return false;
        }
        for (int i = 0; i < index; i++) {
            char c = s.charAt(i);
            boolean ok = Character.isLetter(c) || (i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'));
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
