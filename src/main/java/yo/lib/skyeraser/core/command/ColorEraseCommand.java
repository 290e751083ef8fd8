/*
 * Draws a series of recorded masks onto the bitmap produced by the previous command in the chain.
 * addPoint stores a position and a copy of each mask in three parallel sparse arrays keyed by
 * insertion order (0, 1, 2…). getBitmap draws every mask at its position, shifted back by offset,
 * onto that bitmap. release recycles the stored copies.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.util.SparseIntArray;

import yo.lib.skyeraser.core.SaveResult;
import yo.lib.skyeraser.util.Logger;

public class ColorEraseCommand extends Command {
    private static final String TAG = "SkyColorEraseCommand";

    private Bitmap resultBitmap;

    /**
     * xs, ys and masks grow together in addPoint, so entry i of each belongs to the same point.
     */
    private SparseIntArray xs = new SparseIntArray();
    private SparseIntArray ys = new SparseIntArray();
    private SparseArray<Bitmap> masks = new SparseArray<>();
    /**
     * Subtracted from both coordinates before drawing, so a point (100, 50) with offset 8 puts the
     * mask's top-left corner at (92, 42).
     */
    private int offset;

    public ColorEraseCommand() {
        super(null);
    }

    @Override
    public SaveResult getStatus() {
        return SaveResult.OK;
    }

    @Override
    public Bitmap getBitmap() {
        // Stays null when there is no previous command, and then nothing is drawn.
        Bitmap bitmap = null;
        if (getPrevious() != null) {
            if (getPrevious() != null) {
                bitmap = getPrevious().getBitmap();
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Logger.debug(TAG, "getResult: xSize=%d, ySize=%d, maskSize=%d", xs.size(), ys.size(), masks.size());
            // Stops at the shortest of the three arrays, so a partial entry is never drawn.
            for (int i = 0; i < xs.size(); i++) {
                int x = xs.get(i);
                if (i >= ys.size()) {
                    break;
                }
                int y = ys.get(i);
                if (i >= masks.size()) {
                    break;
                }
                Bitmap bm = masks.get(i);
                if (bm != null) {
                    canvas.drawBitmap(bm, x - offset, y - offset, null);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void release() {
        super.release();
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        for (int i = 0; i < masks.size(); i++) {
            masks.get(i).recycle();
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void addPoint(int x, int y, Bitmap mask) {
        Logger.debug(TAG, "addPoint: x=%d, y=%d", x, y);
        xs.append(xs.size(), x);
        ys.append(ys.size(), y);
        // Keeps its own ARGB_8888 copy, so the stored mask does not depend on the caller's bitmap,
        // which release recycles separately.
        masks.append(masks.size(), mask.copy(Bitmap.Config.ARGB_8888, false));
    }
}
