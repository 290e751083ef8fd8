/*
 * Builds a square thumbnail for one landscape archive off the UI thread and stores it in a shared
 * LruCache keyed by the archive path. doInBackground first looks for a saved .thumbnail file in
 * the thumbnail directory. Otherwise it opens the archive as a zip, shrinks photo.jpg and mask.png
 * with readImage, tints the mask, draws it translucently over the photo and saves the result as
 * that file. onPostExecute or onCancelled then put the bitmap into the cache, and onPostExecute
 * also hands it to the listener. setCache and setThumbDir have to be called before execute,
 * because both fields are used without null checks.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Log2;
import rs.lib.Dispatcher;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.util.DisplayUtils;

import yo.lib.skyeraser.util.Logger;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * Landscape image thumbnail loader
 */

public class LandscapeThumbLoadTask extends AsyncTask<String, Void, Map.Entry<String, Bitmap>> {

    public static final String LOG_TAG = "LandscapeThumbLoadTask";

    /**
     * Shared by every task; an alpha of 180 out of 255 draws the tinted mask at about 70% opacity.
     */
    static private Paint ourMaskPaint = new Paint();
    static private Paint ourMaskConvertPaint;

    private WeakReference<Activity> myActivity;
    private LruCache<String, Bitmap> myCache;
    private String myThumbDir;
    private OnThumbResultListener myThumbResultListener;

    public interface OnThumbResultListener{
        void onThumbReady(Bitmap resource);
    }

    static{
        ourMaskPaint.setAlpha(180);
        ourMaskConvertPaint = new Paint();
        // SRC_IN keeps the mask's alpha and replaces its colour with this fixed colour, so only
        // the masked area is coloured.
        ourMaskConvertPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onPostExecute(Map.Entry<String, Bitmap> stringBitmapEntry) {
        super.onPostExecute(stringBitmapEntry);
        if (stringBitmapEntry != null) {
            if (stringBitmapEntry.getKey() == null || stringBitmapEntry.getValue() == null) {
                Log2.warn("thumb key or value is null, skipped");
                return;
            }

            Logger.info(LOG_TAG, "Put file thumb to cache. Key: " + stringBitmapEntry.getKey());

            myCache.put(stringBitmapEntry.getKey(), stringBitmapEntry.getValue());

            if (myThumbResultListener != null) {
                myThumbResultListener.onThumbReady(stringBitmapEntry.getValue());
            }
        }
    }

    @Override
    protected void onCancelled(Map.Entry<String, Bitmap> stringBitmapEntry) {
        // A cancelled task still caches its bitmap so the work is reused on the next lookup. The
        // listener is not called here, so a cancelled task never changes the view that started it.
        if(stringBitmapEntry == null || stringBitmapEntry.getKey() == null || stringBitmapEntry.getValue() == null){
            return;
        }
        myCache.put(stringBitmapEntry.getKey(), stringBitmapEntry.getValue());
    }

    @Override
    protected Map.Entry<String, Bitmap> doInBackground(String... params) {
        Logger.info(LOG_TAG, "doInBackground:");
        Bitmap result = null;
        long t1 = System.currentTimeMillis();

        // params holds the archive path and the thumbnail side length as a decimal string.
        String filename = params[0];
        File file = new File(filename);
        int size =  Integer.parseInt(params[1]);

        // The thumbnail is named from the archive's file name only, so archives with the same name
        // in different directories share one thumbnail file.
        File thumbFile = new File(myThumbDir + File.separator + file.getName()+".thumbnail");

        File parentFile = thumbFile.getParentFile();
        if(!parentFile.exists()){
            parentFile.mkdirs();
        }

        // A saved thumbnail is returned as it is, whatever the archive's current contents.
        if(thumbFile.exists()){
            Logger.info(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumbFile.getAbsolutePath());
            Bitmap resultBitmap = BitmapFactory.decodeFile(thumbFile.getPath());
            return new AbstractMap.SimpleImmutableEntry<>(file.toString(), resultBitmap);
        }

        Bitmap mask = null;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file.getAbsolutePath());
            Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String name = entry.getName();
                // All other entries are ignored. If photo.jpg is missing, result stays null and
                // onPostExecute skips the entry.
                switch (name) {
                    case "photo.jpg":
                        result = streamToThumb(zipFile, entry, size);
                        break;
                    case "mask.png":
                        mask = streamToThumb(zipFile, entry, size);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Only a photo with a mask is saved. A photo without a mask is returned and cached, but it
        // is rebuilt from the archive on the next cache miss.
        if (mask != null && result != null) {
            Canvas canvas1 = new Canvas(mask);
            // Drawing the mask onto itself through the SRC_IN filter recolours it in place; this
            // needs the mutable bitmap that streamToThumb guarantees.
            canvas1.drawBitmap(mask, 0, 0, ourMaskConvertPaint);

            Canvas canvas2 = new Canvas(result);
            canvas2.drawBitmap(mask, 0, 0, ourMaskPaint);

                try {
                    Logger.info(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumbFile.getAbsolutePath());

                    FileOutputStream fos = new FileOutputStream(thumbFile);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "doInBackground: saving thumbnail error: " + e.toString());
                    e.printStackTrace();
                }
            }

        long t2 = System.currentTimeMillis();
        Logger.info(LOG_TAG, "doInBackground: %d ms", t2 - t1);

        return new AbstractMap.SimpleImmutableEntry<>(file.toString(), result);
    }

    private Bitmap streamToThumb(ZipFile zipFile, ZipEntry entry, int size) throws IOException {
        Bitmap result;
        result = readImage(zipFile, entry, size, size);
        // A Canvas needs a mutable bitmap and the decoder may return an immutable one, so the
        // bitmap is copied and the original freed.
        if(!result.isMutable()){
            Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
            result.recycle();
            result = mutableBitmap;
        }
        return result;
    }

    private static int toNearestPower2(int src){
        if(src <= 0)
            return 1;
        // Rounds up to a power of two: 3 gives 4 and 5 gives 8. A factor of 0, from an image
        // smaller than the screen, gives 1, which decodes at full size.
        return (int)Math.pow(2d, Math.ceil(Math.log(src) / Math.log(2d)));
    }

    public static Bitmap readImage(ZipFile zipFile, ZipEntry entry, int width, int height) throws IOException {
        InputStream inputStream = zipFile.getInputStream(entry);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }
        // The mark lets the same stream be rewound after the bounds-only decode. If more than 1 MB
        // is read, the mark is lost and resetStream reopens the entry instead.
        inputStream.mark(1024 * 1024);

        BitmapFactory.decodeStream(inputStream, null, options);

        int photoW = options.outWidth;
        int photoH = options.outHeight;

        // Determine how much to scale down the image
        int screenSize[] = DisplayUtils.getDisplaySize(Dispatcher.getInstance().getContext());
        int screenW = screenSize[0];
        int screenH = screenSize[1];
        // Example: a 4000×3000 photo on a 1080×1920 screen gives 4000/1080 = 3.7, which floors to
        // 3 and rounds up to 4, so the decode is 1000×750.
        int scaleFactor = (int) Math.round(Math.floor(Math.max(photoW, photoH) / (float) Math.min(screenW, screenH)));
        scaleFactor = toNearestPower2(scaleFactor);

        // Decode the image file into a downsampled Bitmap
        options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;

        InputStream nextStream = resetStream(inputStream, zipFile, entry);
        Bitmap tmpBitmap = BitmapFactory.decodeStream(nextStream, null, options);

        // Scales and centre-crops the decoded image to exactly width×height.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(tmpBitmap, width, height);
        tmpBitmap.recycle();

        nextStream = resetStream(nextStream, zipFile, entry);

        // The rotation is read from the original bytes because the decoded bitmap carries no EXIF
        // data; the thumbnail is then rotated to match.
        int rotation = ExifUtils.getRotation(nextStream);

        nextStream = resetStream(nextStream, zipFile, entry);
        IoUtils.closeSilently(nextStream);

        return BitmapUtils.rotate(thumbnail, rotation);
    }

    private static InputStream resetStream(InputStream nextStream, ZipFile zipFile, ZipEntry entry)
            throws IOException {
        // When the mark cannot be restored, the stream is closed and the entry reopened from its
        // start.
        try {
            nextStream.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(nextStream);
            nextStream = zipFile.getInputStream(entry);
        }
        return nextStream;
    }

    public void setCache(LruCache<String, Bitmap> cache) {
        this.myCache = cache;
    }

    public void setThumbResultListener(OnThumbResultListener listener){
        this.myThumbResultListener = listener;
    }

    public void setThumbDir(String thumbDir) {
        this.myThumbDir = thumbDir;
    }

    public void setActivity(Activity activity){
        this.myActivity = new WeakReference<>(activity);
    }
}
