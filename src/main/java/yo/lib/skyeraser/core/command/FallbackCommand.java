/*
 * Passes the previous command's bitmap through unchanged, reporting OK. It logs an error and
 * returns null when there is no previous command.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import yo.lib.skyeraser.core.SaveResult;
import yo.lib.skyeraser.util.Logger;

/**
 * Do nothing return previous result
 */
public class FallbackCommand extends Command {
    public FallbackCommand(@Nullable Command previous) {
        super(previous);
    }

    @Override
    public SaveResult getStatus() {
        return SaveResult.OK;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (getPrevious() == null) {
            Logger.error("StubCommand", "It doesn't have previous command!!!");
        } else {
            bitmap = getPrevious().getBitmap();
        }
        return bitmap;
    }
}
