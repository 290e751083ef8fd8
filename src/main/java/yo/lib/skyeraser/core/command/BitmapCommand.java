/*
 * Mask undo step whose status starts as NOTHING and then reports whatever setStatus last stored,
 * so its owner decides whether undo may step past it.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.SaveResult;

public class BitmapCommand extends BaseMaskCommand {
    private SaveResult status = SaveResult.NOTHING;

    public BitmapCommand(Bitmap bitmap, Command previous, boolean copy, boolean recycle) {
        super(bitmap, previous, copy, recycle);
    }

    public BitmapCommand(Bitmap bitmap, Command previous) {
        super(bitmap, previous);
    }

    @Override
    public SaveResult getStatus() {
        return status;
    }

    public void setStatus(SaveResult status) {
        this.status = status;
    }
}
