/*
 * ImageView that shows a landscape thumbnail from a shared LruCache. On a cache miss it starts a
 * LandscapeThumbLoadTask whose listener sets the bitmap once it has been decoded. setCache,
 * setLandscapeThumbDir and setActivity have to be called before lazyImageLoad, as the adapter does
 * on every bind.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.ref.WeakReference;

import yo.lib.skyeraser.util.Logger;

/**
 * Image view with async resource loader
 */

public class LazyImageView extends AppCompatImageView {

    private static final String LOG_TAG = "LazyImageView";
    private LruCache<String, Bitmap> cache;
    private String landscapeThumbDir;
    private LandscapeThumbLoadTask loadTask;
    private WeakReference<Activity> myActivity;

    public LazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lazyImageLoad(String key, int size){
        Log.d(getClass().getCanonicalName(), "Try load file: " + key);

        Bitmap resolveFileThumb = cache.get(key);

        if (cache != null && resolveFileThumb != null) {
            Logger.info(LOG_TAG, "init: cache hit.");
            setImageBitmap(resolveFileThumb);
        } else {

            // A pending task is reused, while a running or finished task is replaced because an
            // AsyncTask cannot be executed twice. cancel(false) lets the old task finish, but its
            // result goes only to the cache through onCancelled. An image meant for an earlier row
            // of a recycled view therefore never lands here.
            if (loadTask == null ||
                    loadTask.getStatus() == AsyncTask.Status.RUNNING ||
                    loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (loadTask != null) {
                    loadTask.cancel(false);
                }
                loadTask = new LandscapeThumbLoadTask();
                loadTask.setCache(cache);
                loadTask.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
                    @Override
                    public void onThumbReady(Bitmap resource) {
                        setImageBitmap(resource);
                        // The listener detaches itself after the first delivery, so the task no
                        // longer holds a reference to this view.
                        loadTask.setThumbResultListener(null);
                    }
                });
                loadTask.setThumbDir(landscapeThumbDir);
                loadTask.setActivity(myActivity.get());
            }

            // starting load file data & converting data to thumbnail
            loadTask.execute(key, String.valueOf(size));
        }
    }

    public void setTempImage(Bitmap bitmap){
        setImageBitmap(bitmap);
    }

    public void setCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    public void setLandscapeThumbDir(String landscapeThumbDir) {
        this.landscapeThumbDir = landscapeThumbDir;
    }

    public void setActivity(Activity activity){
        this.myActivity = new WeakReference<>(activity);
    }
}
