/*
 * Undo step for one stroke that keeps its own copies of the path and paint. On getBitmap it draws
 * the stroke onto the bitmap returned by the previous command and returns that same bitmap.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import yo.lib.skyeraser.core.SaveResult;

public class PathCommand extends Command {
    private final Path path;
    private final Paint paint;
    private final Canvas canvas;

    public PathCommand(Path path, Paint paint, int xOffset, int yOffset, Command previous) {
        super(previous);
        this.path = new Path(path);
        this.paint = new Paint(paint);
        // Moves the path into bitmap coordinates, e.g. offset 10,20 maps point 15,25 to 5,5.
        this.path.offset(-xOffset, -yOffset);
        canvas = new Canvas();
    }

    @Override
    public SaveResult getStatus() {
        return SaveResult.OK;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap result = null;

        Command pr = getPrevious();
        // Without a previous command there is nothing to draw on, so null is returned.
        if (pr == null) {
            Log.wtf(PathCommand.class.getCanonicalName(), "It doesn't have previous command!");
        } else {
            result = pr.getBitmap();
            canvas.setBitmap(result);
            canvas.drawPath(path, paint);
        }

        return result;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
