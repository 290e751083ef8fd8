/*
 * Loads the list of saved landscapes on a background thread for an Android Loader.
 * loadInBackground asks PhotoIO for a cache directory and passes it to loadItems, which scans it
 * newest first. Each readable .yla archive becomes a LandscapeGalleryItem: it is opened as a zip,
 * and its landscape.ywlj entry is parsed by LandscapeInfo.loadJson. Files that cannot be read or
 * parsed are logged and skipped.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

/**
 * Landscape gallery items async loader
 */
public class LandscapeGalleryItemLoader extends AsyncTaskLoader<List<LandscapeGalleryItem>> {

    private static final String LOG_TAG = "LandscapeGalleryItemLoader";

    public LandscapeGalleryItemLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh scan each time the loader is started; no earlier result is delivered
        // first.
        forceLoad();
    }

    @Override
    public List<LandscapeGalleryItem> loadInBackground() {
        Logger.info(LOG_TAG, "loadInBackground");

        PhotoIO photoIO = new PhotoIO(getContext());
        File saveDir = new File(photoIO.getCacheDirPath(1 << 0));
        // Every item found in this directory is marked as not read-only.
        List<LandscapeGalleryItem> galleryItems = loadItems(saveDir, false);

        Logger.info(LOG_TAG, "loadInBackground: finished %d items", galleryItems.size());
        return galleryItems;
    }

    private List<LandscapeGalleryItem> loadItems(File saveDir, boolean readOnly) {
        List<LandscapeGalleryItem> listLandscapes = new LinkedList<>();
        List<File> toRemove = new LinkedList<>();
        File[] files = saveDir.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed; the caller
        // then gets an immutable empty list.
        if (files == null)
            return Collections.emptyList();

        Logger.info(LOG_TAG, "loadItems: files %d", files.length);

        // Newest files first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long p1 = f1.lastModified();
                long p2 = f2.lastModified();
                // Sorts by lastModified, newest first: with f1 at 100 and f2 at 200 this returns
                // 1, so f2 comes first. It compares rather than subtracts, so long differences
                // cannot overflow an int.
                return p1 < p2 ? 1 : (p1 > p2 ? -1 : 0);
            }
        });

        for (File file : files) {
            Logger.info(LOG_TAG, "loadItems: reading %s", file.getAbsolutePath());
            InputStream is = null;
            ZipFile zipFile = null;
            try {
                // Files with any other extension are passed over without a log entry.
                if (file.getName().endsWith(".yla")) {
                    zipFile = new ZipFile(file);
                    ZipEntry entry = zipFile.getEntry("landscape.ywlj");
                    is = entry != null ? zipFile.getInputStream(entry) : null;
                    if (is == null) {
                        Logger.info(LOG_TAG, "loadItems: problem reading %s", "landscape.ywlj");
                        // continue still runs the finally block, so the zip opened above is
                        // closed.
                        continue;
                    }
                    LandscapeInfo landscapeInfo = LandscapeInfo.loadJson(file.getAbsolutePath(), is);
                    listLandscapes.add(new LandscapeGalleryItem(landscapeInfo, readOnly));
                }
            } catch (IOException e) {
                // An error drops only this file; the loop moves on to the next one.
                Logger.info(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } catch (JSONException e){
                Logger.info(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(is);
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        for (File file : toRemove) {
            if (!file.delete()) {
                Log.wtf(getClass().getCanonicalName(), "Can't delete file: " + file);
            } else {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + file);
            }
        }

        return listLandscapes;
    }

}
