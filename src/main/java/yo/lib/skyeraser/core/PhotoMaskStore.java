package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yo.lib.skyeraser.util.Logger;
import yo.lib.utils.IoUtils;

/**
 * Keeps masks as PNG files in the app cache, so a mask survives the editor being destroyed and
 * recreated.
 */
public class PhotoMaskStore {
    private static final String TAG = "PhotoMaskStore";
    private static PhotoMaskStore instance;

    private final File dir;

    private PhotoMaskStore(Context context) {
        dir = new File(context.getCacheDir(), "masks");
    }

    public static synchronized PhotoMaskStore getInstance(Context context) {
        if (instance == null) instance = new PhotoMaskStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Writes bitmap under key and recycles it; the store owns it from now on.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        if (!dir.exists()) dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, key + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error(TAG, "put: %s", e);
        } finally {
            IoUtils.closeSilently(out);
        }
        bitmap.recycle();
    }

    /**
     * The mutable mask stored under key, or null when there is none.
     */
    public synchronized Bitmap loadBitmap(String key) {
        File file = new File(dir, key + ".png");
        if (!file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
