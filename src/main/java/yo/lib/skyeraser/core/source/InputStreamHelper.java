/*
 * Opens a stream for a Uri based on its scheme. A Uri with no scheme, or the "yowindow" or "file"
 * scheme, is read as a local file path, "content" goes through the ContentResolver, and http or
 * https goes through OkHttpFetcher. It returns null for an unknown scheme or a refused content
 * URI, while a missing local file throws FileNotFoundException.
 */
package yo.lib.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.net.OkHttpFetcher;

import yo.lib.skyeraser.util.Logger;

public class InputStreamHelper {
    private static final String TAG = "InputStreamHelper";

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = null;

        if (uri.getScheme() == null) {
            Logger.debug(TAG, "getInputStream: uri scheme null!!!");
            inputStream = new FileInputStream(uri.getPath());
        } else {
            switch (uri.getScheme()) {
                case "yowindow":
                    inputStream = new FileInputStream(uri.getPath());
                    break;
                case "content":
                    try {
                        inputStream = context.getContentResolver().openInputStream(uri);
                    } catch (SecurityException e) {
                        Logger.debug(TAG, "getInputStream: error opening stream " + e);
                        e.printStackTrace();
                    }
                    break;
                case "http":
                case "https":
                    inputStream = OkHttpFetcher.fetchStream(uri);
                    break;
                case "file":
                    inputStream = new FileInputStream(uri.getPath());
                    break;
                default:
                    Logger.debug(TAG, "getInputStream: unsupported scheme %s", uri.getScheme());
            }
        }
        return inputStream;
    }
}
