/*
 * File and media helpers: a byte-for-byte file copy, and image checks by MIME type or by path
 * extension.
 */
package rs.lib.util;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MediaUtils {

    private static final String[] IMAGE_EXTENSIONS = new String[] {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // The output is opened inside the outer try, so the input is still closed if the
            // target can't be opened.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1; an existing target file is
                // overwritten.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Whether the MIME type is an image type ("image/..."). */
    public static boolean isImageMime(String mime) {
        // Locale.US keeps lower-casing the same on every device language, including the Turkish
        // dotted and dotless i.
        return mime != null && mime.toLowerCase(Locale.US).startsWith("image/");
    }

    /** Whether the URI's path ends with an image file extension. */
    public static boolean isImageUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        // getPath leaves out the query, so "photo.png?x=1" still matches; a path with no
        // extension, such as a content id, does not.
        String path = uri.getPath().toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
