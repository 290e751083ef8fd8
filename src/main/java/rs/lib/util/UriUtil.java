package rs.lib.util;

public class UriUtil {

    /** Whether the string starts with a scheme, as in "content://..." or "file://...". */
    public static boolean isUri(String s) {
        return UriUtils.isUrl(s);
    }

    /** Whether the URI belongs to the app's own files ("file://"). */
    public static boolean isAppUri(String s) {
        return isFileUri(s);
    }

    public static boolean isFileUri(String s) {
        return s != null && s.startsWith("file://");
    }
}
