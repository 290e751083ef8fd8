package rs.lib.util;

/**
 * Slash-separated key paths, as used by JsonUtil ("a/b/c").
 */
public class PathUtil {

    /** Everything before the last slash, or null for a top-level key. */
    public static String getParent(String path) {
        int index = path.lastIndexOf('/');
        if (index == -1) {
            return null;
        }
        return path.substring(0, index);
    }

    /** The part after the last slash. */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
