/*
 * Writes a photo's landscape as a zip archive on a background thread, then swaps it into place.
 * saveLandscape builds the archive in a temp cache file: JSON info first, then the photo, then the
 * PNG mask. The photo comes from the source Uri, from the previous archive, or as a rotated copy.
 * Only after that is the archive renamed over the target; an existing target is first moved aside
 * as .old so a failed rename can put it back. The result is the new path, or null or an empty
 * string on failure. applyResult stores that result, shows an error toast when it is empty, and
 * calls the callback.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.LocaleManager;
import yo.lib.skyeraser.core.source.InputSource;
import yo.lib.skyeraser.core.source.UriInputSource;
import yo.lib.skyeraser.core.source.ZipEntrySource;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class SaveLandscapeTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "PhotoIO::SaveLandscapeTask";

    private final Context context;
    private PhotoIO.Callback callback;
    private final PhotoData photo;
    private final PhotoIO files;
    /**
     * When true, a successful save also deletes the source Uri's file or content row.
     */
    private boolean deleteSource;

    @Override
    @SuppressLint("NewApi")
    protected String doInBackground(String... files) {
        return saveLandscape(files);
    }

    @Override
    protected void onPostExecute(String result) {
        applyResult(result);
    }

    public SaveLandscapeTask(Context context, PhotoData photo, PhotoIO.Callback callback) {
        this.photo = photo;
        this.callback = callback;
        this.context = context;
        this.files = new PhotoIO(this.context);
    }

    /**
     * Runs on the main thread. The url is set even when the result is empty or null, so a failed
     * save overwrites the stored url.
     */
    protected void applyResult(String result) {
        Logger.log(TAG, "onPostExecute: result=%s", result);
        if (TextUtils.isEmpty(result)) {
            String text = LocaleManager.translate("Error");
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        photo.landscapeInfo.setUrl(result);
        if (callback != null)
            callback.onComplete();
    }

    @SuppressLint("NewApi")
    protected String saveLandscape(String... files) {
        Logger.log(TAG, "doInBackground");
        long t = System.currentTimeMillis();
        FileOutputStream out = null;
        ZipOutputStream zip = null;
        ZipFile zipFile = null;
        try {
            LandscapeInfo info = photo.landscapeInfo;
            File tempFile = this.files.getCacheFile(info, 5);
            File dir = tempFile.getParentFile();
            if (!dir.exists()) {
                Logger.log(TAG, "doInBackground: creating temp directory");
                boolean success = dir.mkdirs();
                if (!success)
                    return null;
            }
            File existingFile = null;
            // A temp file left from an earlier run is deleted; if it cannot be, saving stops with
            // null.
            if (tempFile.exists()) {
                Logger.log(TAG, "doInBackground: removing previous temp file");
                boolean deleted = tempFile.delete();
                if (!deleted) return null;
                tempFile = this.files.getCacheFile(info, 5);
            }
            File newFile = this.files.getCacheFile(info, 1);
            if (!newFile.getParentFile().exists() && !newFile.getParentFile().mkdirs()) {
                Logger.log(TAG, "doInBackground: problem creating landscape gallery dir");
                return null;
            }
            // A stored url means an archive was saved before. If the target name has changed, that
            // archive is looked up by its previous name. In either case its cached thumbnail is
            // deleted, and a failed delete is only logged.
            String url = photo.landscapeInfo.getUrl();
            if (url != null) {
                // For example, a url ending in beach.yla gives oldFileName beach, which is
                // compared with the new file name minus .yla.
                String oldFileName = Uri.parse(url).getLastPathSegment()
                        .replace(".yla", "");
                String newFileName = newFile.getName().replace(".yla", "");
                if (!newFileName.equals(oldFileName)) {
                    Logger.log(TAG, "doInBackground: file renamed from %s to %s", oldFileName, newFileName);
                    existingFile = this.files.getCacheFileByName(oldFileName, 1);
                } else {
                    existingFile = newFile;
                }

                File thumbFile = new File(this.files.getCacheDirPath(3), existingFile.getName() + ".thumbnail");
                if (thumbFile.exists()) {
                    Logger.log(TAG, "doInBackground: deleting thumb %s", thumbFile.getAbsolutePath());
                    boolean deleted = thumbFile.delete();
                    if (!deleted) {
                        Logger.log(TAG, "doInBackground: Can't delete existing thumbnail!");
                    }
                }
            }
            // -1 means unset and is replaced by 500. The level is written back along with the
            // entry names the archive uses below.
            int horizonLevel = info.getHorizonLevel() != -1 ? info.getHorizonLevel() : 500;
            info.setPhotoPath("photo.jpg");
            info.setMaskPath("mask.png");
            info.setHorizonLevel(horizonLevel);

            Logger.log(TAG, "doInBackground: writing landscape file ...");
            out = new FileOutputStream(tempFile);
            zip = new ZipOutputStream(new BufferedOutputStream(out));
            zip.setLevel(ZipEntry.STORED);

            // The info entry uses the stream's default method. The photo and mask entries are
            // STORED, which requires size, compressed size and CRC to be set before putNextEntry.
            ZipEntry infoEntry = new ZipEntry("landscape.ywlj");
            zip.putNextEntry(infoEntry);

            info.saveJson(zip);

            zip.closeEntry();

            CRC32 crc = new CRC32();
            infoEntry = new ZipEntry("photo.jpg");
            infoEntry.setMethod(ZipEntry.STORED);

            Logger.log(TAG, "doInBackground: writing photo blob entry ...");
            // Orientation 0 lets the JPEG bytes be copied unchanged, from the source Uri when
            // there is one and otherwise from the photo.jpg entry of the archive found above. Any
            // other orientation goes through writeRotatedPhoto.
            if (photo.orientation == 0) {
                InputSource source;
                if (photo.hasSourceUri()) {
                    source = new UriInputSource(context, photo.sourcePhotoUri);
                } else {
                    // This ZipFile must stay open while the photo is written from it, so it is
                    // closed only in the finally block.
                    zipFile = new ZipFile(existingFile.getAbsolutePath());
                    ZipEntry blobEntry = zipFile.getEntry("photo.jpg");
                    source = new ZipEntrySource(blobEntry, zipFile);
                }
                this.files.configureBlobEntry(source, infoEntry);
                zip.putNextEntry(infoEntry);
                this.files.writePhotoBlob(zip, source);
            } else {
                Logger.log(TAG, "doInBackground: writing photo blob entry with rotation");
                this.files.writeRotatedPhoto(photo, infoEntry, zip);
            }
            zip.closeEntry();

            infoEntry = new ZipEntry("mask.png");
            infoEntry.setMethod(ZipEntry.STORED);
            Bitmap mask = photo.maskBitmap;
            // With no mask, a fully transparent one is built at the photo bitmap's size, which
            // requires photoBitmap to be loaded.
            if (mask == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                mask = Bitmap.createBitmap(photo.photoBitmap.getWidth(), photo.photoBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                mask.eraseColor(Color.TRANSPARENT);
            }
            mask.setHasAlpha(true);
            ByteArrayOutputStream maskArray = new ByteArrayOutputStream();
            mask.compress(Bitmap.CompressFormat.PNG, 100, maskArray);
            // Only a temporary mask is recycled; the photo's own mask stays usable.
            if (mask != photo.maskBitmap)
                mask.recycle();

            infoEntry.setSize(maskArray.size());
            infoEntry.setCompressedSize(maskArray.size());
            byte[] data = maskArray.toByteArray();
            crc.reset();
            crc.update(data);
            infoEntry.setCrc(crc.getValue());
            zip.putNextEntry(infoEntry);
            zip.write(data, 0, data.length);
            zip.closeEntry();
            // Closing here flushes the whole archive into tempFile before it is renamed.
            zip.close();

            // An existing target is moved to its name plus .old. existingFile then points there,
            // so the copy is deleted after success or restored on failure.
            if (newFile.exists()) {
                existingFile = new File(newFile.getAbsolutePath() + ".old");
                boolean saved = newFile.renameTo(existingFile);
                if (!saved) {
                    Logger.log(TAG, "doInBackground: Can't save old file: " + newFile);
                    return "";
                }
                newFile = this.files.getCacheFile(info, 1);
            }

            Logger.log(TAG, "doInBackground: saving to gallery landscape file");
            // A failed rename puts the moved-aside file back and returns "".
            boolean success = tempFile.renameTo(newFile);
            if (!success) {
                Logger.error(TAG, "doInBackground: moving temp new file to gallery FAILED!!!");
                if (existingFile != null && existingFile.getPath().equals(newFile.getPath() + ".old"))
                    existingFile.renameTo(newFile);
                return "";
            }
            // Removes the previous archive (the .old copy or the file under the old name) unless
            // it is the target itself.
            if (existingFile != null && !existingFile.equals(newFile)) {
                Logger.log(TAG, "doInBackground: removing previous file");
                existingFile.delete();
            }
            Logger.log(TAG, "doInBackground: finished in %d ms", System.currentTimeMillis() - t);

            if (deleteSource) {

                boolean done = false;
                Uri sourceUri = photo.sourcePhotoUri;
                // Only file and content schemes are handled; any other scheme leaves done false.
                if (sourceUri.getScheme().startsWith("file")) {
                    String path = photo.sourcePhotoUri.getPath();
                    File sourceFile = new File(path);
                    done = sourceFile.delete();
                } else if (sourceUri.getScheme().startsWith("content")) {
                    int deletedRows = context.getContentResolver().delete(sourceUri, null, null);
                    done = deletedRows > 0;
                }
                Logger.log(TAG, "doInBackground: removing source %s success=%b", photo.sourcePhotoUri, done);
            }
            return newFile.toString();
        } catch (Exception e) {
            Logger.log(TAG, "doInBackground: error " + e);
            e.printStackTrace();
        } finally {
            // Closing the zip stream also closes the FileOutputStream under it; the source ZipFile
            // is closed on its own.
            IoUtils.closeSilently(zip);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    Logger.log(TAG, "doInBackground: error closing zip " + e);
                }
            }
        }
        return "";
    }

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public void setCallback(PhotoIO.Callback callback) {
        this.callback = callback;
    }
}
