/*
 * Fetches a URI synchronously with the shared UrlLoader client and hands back the response body
 * stream. It returns null on a malformed address, an I/O error, an unsuccessful status or a locked
 * internet access flag.
 */
package rs.lib.net;

import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.Log2;

public class OkHttpFetcher {

    /**
     * Opens a stream for the given uri.
     * @param uri address to fetch
     * @return response body stream, or null on failure or when internet access is locked
     */
    public static InputStream fetchStream(Uri uri){
        InputStream result;

        logFormatted("fromOKHttp: uri=%s", uri);
        result = null;
        try {
            OkHttpClient client = UrlLoader.getClient();
            URL url = new URL(uri.toString());
            Request.Builder builder = new Request.Builder().url(url);
            Request request = builder.build();
            // The lock is checked after the request is built and just before the network call, so
            // nothing is sent while access is locked.
            if (InternetAccessLock.isLocked()) return null;
            Response response;
            response = client.newCall(request).execute();
            if (response == null){
                logFormatted("fromOKHttp: response null");
            } else if (!response.isSuccessful()) {
                logFormatted("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                // Closes the failed response so its connection is released; only the log records
                // the status code.
                response.close();
            } else {
                // The caller owns this stream and must close it, which also releases the
                // underlying response.
                result = response.body().byteStream();
            }
        } catch (MalformedURLException e) {
            Log2.logException(e);
        } catch (IOException e) {
            Log2.logException(e);
        }

        return result;

    }

    private static void logFormatted(String msg, Object... params){
        Log2.log(String.format("OkHttpUtil: " + msg, params));
    }
}
