/*
 * Background loader that writes a horizon level, in full-resolution rows, into the photo's
 * landscape info. It takes the lowest non-zero mask row found in the sampled columns and scales it
 * by sampleSize. If none is found and no level is set yet, it falls back to the photo's middle
 * row. setPhotoData must be called before loading, and the loader's own result is always null.
 */
package yo.lib.skyeraser.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.Logger;

public class HorizonLevelFromMaskLoader extends AsyncTaskLoader<Object> {
    private PhotoData m_photoData;

    public HorizonLevelFromMaskLoader(Context context)
    {
        super(context);
    }

    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    public Object loadInBackground() {
        boolean success = detectHorizonLevel();

        Logger.debug("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", success);

        if (!success) {
            if (!m_photoData.landscapeInfo.isHorizonLevelSet())
            {
                // Halves with integer division before scaling; for example, height 801 and
                // sampleSize 4 give 400*4 = 1600.
                m_photoData.landscapeInfo.setHorizonLevel(m_photoData.photoBitmap.getHeight()/2*m_photoData.sampleSize);
            }
        }

        return null;
    }

    /* Private methods */
    private boolean detectHorizonLevel() {
        boolean success = false;

        Bitmap maskBmp = m_photoData.maskBitmap;

        int level = 0;
        if (maskBmp != null) {
            Logger.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel:");

            int w = maskBmp.getWidth();
            int h = maskBmp.getHeight();
            int[] maskPixels = new int[w * h];
            maskBmp.getPixels(maskPixels, 0, w, 0, 0, w, h);

            Point leastNotZero = new Point();

            int iterations = 0;

            int yPrev = 0;
            // Samples about ten columns, for example x = 0, 10, ..., 90 for width 100.
            int xStep = w/10;
            for (int x = 0; x < w; x += xStep) {
                int y;
                // Scanning bottom-up and stopping above yPrev means each column only looks below
                // the best row so far, so leastNotZero ends at the largest y found.
                for (y = h-1; y > yPrev; y--) {
                    ++iterations;

                    if (maskPixels[y*w + x] != 0) {
                        leastNotZero.set(x, y);
                        break;
                    } else if (leastNotZero.y != 0 && leastNotZero.y == y) {
                        y = yPrev;
                        break;
                    }
                }
                yPrev = y;
            }

            Logger.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel: iterations=%d instead of %d", iterations, w * h);

            // Row 0 is never scanned, so a y of 0 means no mask pixel was found.
            if (leastNotZero.y != 0) {
                level = leastNotZero.y;
                m_photoData.landscapeInfo.setHorizonLevel(level * m_photoData.sampleSize);
                success = true;
            }
        }

        return success;
    }

    public void setPhotoData(PhotoData photoData) {
        m_photoData = photoData;
    }
}
