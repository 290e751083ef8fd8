/*
 * A single process-wide instance, created by the first init() call, opens files from the app's
 * assets through a stored context. It returns them either as a Bitmap decoded at its stored pixel
 * size or as text decoded as UTF-8.
 */
package rs.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from the app's assets. One instance per process, made by init().
 */
public class BitmapSystem {
    private static BitmapSystem ourInstance;

    private final Context myContext;

    private BitmapSystem(Context context) {
        // Keeping the application context, when there is one, stops the singleton from holding a
        // shorter-lived context.
        myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static BitmapSystem get() {
        // Null until init() has run.
        return ourInstance;
    }

    public static synchronized BitmapSystem init(Context context) {
        // Later calls return the first instance and ignore their context.
        if (ourInstance == null) {
            ourInstance = new BitmapSystem(context);
        }
        return ourInstance;
    }

    /**
     * Throws when the asset is missing; returns null when it cannot be decoded.
     */
    public Bitmap loadAsset(String path) throws IOException {
        InputStream in = myContext.getAssets().open(path);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without this the decoder would scale the bitmap to the screen density.
            options.inScaled = false;
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public String loadText(String path) throws IOException {
        InputStream in = myContext.getAssets().open(path);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
