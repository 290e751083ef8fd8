package rs.lib.util;

public class TextUtils {

    /** Puts a tab before every line of the text. */
    public static String indent(String s) {
        if (s == null) {
            return null;
        }
        return "\t" + s.replace("\n", "\n\t");
    }
}
