/*
 * Downloads one URL into memory on a new thread and reports through EventTarget: onLoaderStart
 * first, then onLoaderProgress per chunk and onLoaderComplete, or onLoaderIOError on a locked
 * flag, an HTTP failure or an exception. All instances share one OkHttpClient, which getClient
 * also exposes to OkHttpFetcher. Callers attach listeners, call load, and read getData after
 * onLoaderComplete. Log2 download counters go up in load and come down when the worker finishes.
 */
package rs.lib.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import rs.lib.LoadError;
import rs.lib.Log2;
import rs.lib.event.EventTarget;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;
import rs.lib.util.StringUtils;

public class UrlLoader extends EventTarget {

    private String url;
    private static OkHttpClient httpClient;
    private int contentLength;
    private int bytesLoaded;
    private byte[] data;

    private final Lifetime lifetime = LifetimeFactory.create();

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write each give up after 10 seconds, which surfaces as an IOException
        // in the worker.
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public static OkHttpClient getClient(){
        return httpClient;
    }

    public void load(String url){
        this.url = url;
        Log2.totalDownloadCount++;
        Log2.runningDownloadCount++;
        try {
            new Thread(task).start();
        } catch (OutOfMemoryError e){
            throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningDownloadCount + ", total=" + Log2.totalDownloadCount + "\ncaused by " + StringUtils.throwableToString(e));
        }
    }

    public void cancel() {

    }

    public byte[] getData() {
        return data;
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            dispatchEvent(new LoaderEvent("onLoaderStart"), lifetime);
            if (InternetAccessLock.isLocked()){
                // No request is made; listeners get an onLoaderIOError whose error is a LoadError.
                reportError(new LoadError("internetAccessLocked", "Update error"));

            } else {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();

                try {
                    Response response = httpClient.newCall(request).execute();
                    if (response == null){
                        log("response null");
                        IOException error = new IOException("response null");
                        dispatchEvent(new LoaderEvent("onLoaderIOError", error), lifetime);
                    } else {
                        handleResponse(response);
                    }
                } catch (IOException e) {
                    log("error=%s", e);
                    dispatchEvent(new LoaderEvent("onLoaderIOError", e), lifetime);
                } catch (Exception e) {
                    log("error=%s", e);
                    dispatchEvent(new LoaderEvent("onLoaderIOError", e), lifetime);
                }
            }
            // Balances the increment in load once the worker is done.
            Log2.runningDownloadCount--;
        }

        private void handleResponse(Response response){
            InputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                int code = response.code();
                boolean successful = response.isSuccessful();
                log("response code=%d, successful=%b", code, successful);
                if (!successful){
                    // Closing the body releases the connection before the HTTP status is reported
                    // as an error.
                    response.body().close();
                    reportError(new Exception("Http error: code=" + code));
                    return;
                }

                long responseContentLength = response.body().contentLength();
                log("response contentLength=%d", responseContentLength);
                // OkHttp reports -1 when the length is unknown, so progress events can carry a
                // total of -1.
                contentLength = (int)responseContentLength;

                is = new BufferedInputStream(response.body().byteStream());
                os = new ByteArrayOutputStream();
                copyStream(is, os);
                // data is stored before onLoaderComplete so listeners can read it from getData in
                // their handler.
                data = os.toByteArray();
                log("reading response data finished");

                dispatchEvent(new LoaderEvent("onLoaderComplete"), lifetime);

            } catch (IOException e) {
                log("handle response error=%s", e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", e), lifetime);
            } finally {
                // Close failures are ignored so they cannot replace the completion or error event
                // already sent.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {}
                }
            }
        }

        private void reportError(Exception e){
            dispatchEvent(new LoaderEvent("onLoaderIOError", e), lifetime);
        }

        private void log(String format, Object...params){

        }
    };

    private void copyStream(InputStream in, OutputStream out)
            throws IOException
    {
        int n;
        byte[] buffer = new byte[4096];
        // Reads up to 4096 bytes at a time until end of stream; a 10000-byte body read in full
        // chunks gives progress loaded values 4096, 8192 and 10000.
        while (-1 != (n = in.read(buffer))) {
            bytesLoaded += n;
            out.write(buffer, 0, n);
            dispatchEvent(new LoaderEvent("onLoaderProgress", bytesLoaded, contentLength), lifetime);

        }
    }

}
