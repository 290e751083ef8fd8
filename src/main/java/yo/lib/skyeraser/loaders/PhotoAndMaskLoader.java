/*
 * Background loader that reloads a photo through PhotoIO and reattaches its mask, either the one
 * already held or one restored from PhotoMaskStore. setPhotoData must be called before loading,
 * and setRotation and setRequireMask may be called too. It returns new PhotoData only when a photo
 * loaded and, if a mask is required, a mask is attached. Otherwise it returns null, keeping any
 * OutOfMemoryError or IOException in m_loadError.
 */
package yo.lib.skyeraser.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

import rs.lib.geom.Size;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.PhotoMaskStore;
import yo.lib.skyeraser.util.Logger;

public class PhotoAndMaskLoader extends AsyncTaskLoader<PhotoData> {
    private Throwable m_loadError;
    private PhotoData m_photoData;
    private int m_rotation = 0;
    private boolean m_requireMask;

    public PhotoAndMaskLoader(Context context)
    {
        super(context);
    }

    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    public PhotoData loadInBackground() {
        return loadPhotoAndMask();
    }

    public PhotoData loadPhotoAndMask() {
        Logger.debug("PhotoAndMaskLoader", "loadInBackground: hasBackup=%b", m_photoData.keepOriginal);

        boolean result = false;

        PhotoIO io = new PhotoIO(getContext());

        Bitmap maskBmp = null;
        PhotoData newPhotoData = null;

        try {
            PhotoData copy = new PhotoData(m_photoData);

            // When no bitmaps are in memory and an original is kept, the mask is read from the
            // store and keepOriginal is cleared on both objects.
            if (m_photoData.photoBitmap == null && m_photoData.maskBitmap == null && m_photoData.keepOriginal) {
                m_photoData.keepOriginal = false;
                copy.keepOriginal = false;

                // read it from backup
                Logger.debug("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ...");

                PhotoMaskStore maskStore = PhotoMaskStore.getInstance(getContext().getApplicationContext());
                maskBmp = maskStore.loadBitmap("mask");

                if (maskBmp == null) {
                    Logger.error("PhotoAndMaskLoader", "loadInBackground: problem restoring mask!!!");
                    return null;
                }

                Size size = new Size();
                size.width = maskBmp.getWidth();
                size.height = maskBmp.getHeight();

                // Sizes the photo load to the restored mask's dimensions.
                io.setTargetSize(size);
                io.setMemoryFactor(13);

                Logger.debug("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ok");
            } else {
                // The mask is detached from both data objects before their bitmaps are released,
                // leaving maskBmp as this method's reference to it.
                maskBmp = copy.maskBitmap;

				/* Free the bitmaps for heavy memory loading */
                m_photoData.maskBitmap = null;
                copy.maskBitmap = null;
                m_photoData.recycleBitmaps();
                copy.recycleBitmaps();
            }

            Logger.debug("PhotoAndMaskLoader", "loadInBackground: invoking GC ...");
            // Requests a collection after the bitmaps are freed and before the memory-heavy photo
            // load.
            Runtime.getRuntime().gc();
            Logger.debug("PhotoAndMaskLoader", "loadInBackground: loading photoData ...");
            newPhotoData = io.loadPhoto(copy);

            // A non-zero rotation rotates the mask by that angle into a new bitmap and recycles
            // the old one. This happens only for photos with a source URI.
            if (m_rotation != 0 && newPhotoData.photoBitmap != null && maskBmp != null && newPhotoData.hasSourceUri()) {
                newPhotoData.maskBitmap = io.rotateBitmap(maskBmp, m_rotation);
                maskBmp.recycle();
                maskBmp = null;
            } else if (newPhotoData.photoBitmap != null && maskBmp != null) {
                // Any mask produced by loadPhoto is recycled and replaced by the kept one.
                if (newPhotoData.maskBitmap != null) {
                    newPhotoData.maskBitmap.recycle();
                }
                newPhotoData.maskBitmap = maskBmp;
            }

            // With requireMask false, a photo alone counts as success.
            if (newPhotoData != null && newPhotoData.photoBitmap != null && (!m_requireMask || newPhotoData.maskBitmap != null)) {
                result = true;
            }
        } catch (OutOfMemoryError | IOException e) {
            Logger.error("PhotoAndMaskLoader", "loadInBackground: error " + e.toString());
            m_loadError = e;
            e.printStackTrace();

            // The kept mask is recycled on failure, as the method then returns null.
            if (maskBmp != null) {
                maskBmp.recycle();
            }
        }

        Logger.debug("PhotoAndMaskLoader", "loadInBackground: success=%b", result);
        return result ? newPhotoData : null;
    }

    public void setPhotoData(PhotoData photoData) {
        m_photoData = photoData;
    }

    public void setRotation(int rotation) {
        m_rotation = rotation;
    }

    public void setRequireMask(boolean requireMask) {
        m_requireMask = requireMask;
    }
}
