/*
 * Stroke step whose paint, a private copy, uses SRC, so the stroke replaces the pixels under it,
 * alpha included, instead of blending.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class SrcPathCommand extends PathCommand {
    public SrcPathCommand(Path path, Paint paint, int xOffset, int yOffset, Command previous) {
        super(path, paint, xOffset, yOffset, previous);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
}
