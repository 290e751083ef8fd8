/*
 * Stores one ARGB_8888 mask as an undo step. The constructor draws the mask over the previous
 * step's image, compresses that to PNG in the background, and then drops its own reference to the
 * mask. getBitmap rebuilds the image from the compressed bytes, or from the mask and the previous
 * step while the bytes are not ready yet.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.SaveResult;

public abstract class BaseMaskCommand extends Command {
    private Bitmap mask;

    public BaseMaskCommand(Bitmap bitmap, Command previous) {
        this(bitmap, previous, true, true);
    }

    public BaseMaskCommand(Bitmap bitmap, Command previous, boolean copy, final boolean recycle) {
        super(previous);
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Mask should have ARGB_8888 config!");
        }
        mask = bitmap;
        // With copy true the command works on its own immutable copy, so the recycle flag frees
        // only that copy and the caller's bitmap stays usable.
        if (copy) {
            mask = mask.copy(Bitmap.Config.ARGB_8888, false);
        }

        compressAsync(mask, new Callback() {
            @Override
            public void onCompressed() {
                if (recycle) {
                    mask.recycle();
                }
                mask = null;
            }

            @Override
            public void onCompressFailed() {
                mask = null;
            }
        });

    }

    @Override
    public SaveResult getStatus() {
        return SaveResult.OK;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap result = decompress();
        if (result == null) {
            if (getPrevious() == null) {
                result = mask.copy(mask.getConfig(), true);
            } else {
                result = drawOnto(mask, getPrevious().getBitmap());
            }
        }
        return result;
    }
}
