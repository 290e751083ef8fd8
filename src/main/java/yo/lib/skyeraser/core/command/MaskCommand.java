/*
 * Mask undo step whose status is always OK, so UndoHolder.undo always steps past it.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.SaveResult;

public class MaskCommand extends BaseMaskCommand {
    public MaskCommand(Bitmap bitmap, Command previous) {
        super(bitmap, previous);
    }

    @Override
    public SaveResult getStatus() {
        return SaveResult.OK;
    }

}
