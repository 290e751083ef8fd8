package yo.lib.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class UriInputSource extends InputSource {

    private final Context context;
    private Uri uri;

    public UriInputSource(@NonNull Context context, @NonNull Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        // The uri field is not final, so it is still checked here.
        if (uri == null) {
            throw new IOException("No image has been loaded yet.");
        }
        InputStream inputStream = InputStreamHelper.openInputStream(context, uri);
        // openInputStream returns null for an unsupported scheme or a refused content URI.
        // Turning that into an IOException gives callers a single failure path.
        if (inputStream == null) {
            throw new IOException("Problem opening input stream for " + uri.toString());
        }
        return inputStream;
    }
}
