package rs.lib.util;

public class PathUtils {

    /** The file path without its last part and separator; "" if there is no separator. */
    public static String getDirectory(String path) {
        int index = path.lastIndexOf('/');
        if (index == -1) {
            return "";
        }
        return path.substring(0, index);
    }
}
