package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
