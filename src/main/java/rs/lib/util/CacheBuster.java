package rs.lib.util;

public class CacheBuster {

    /** A value that makes a URL unique: the current time in ms. */
    public static String create() {
        return Long.toString(System.currentTimeMillis());
    }
}
