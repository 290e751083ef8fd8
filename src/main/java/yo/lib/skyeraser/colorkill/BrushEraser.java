/*
 * Builds a colour-matching eraser brush. A circular stamp of the stroke width is drawn once into
 * brushPixels. Each touch fills a reusable mask with the stamp pixels whose source colour lies
 * within FloodFiller's channel tolerance of the touched pixel, then appends that mask and the
 * touch point to the current ColorEraseCommand. Calls must run setListener, then startPath, then
 * eraseColor for each point, then stopPath.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import yo.lib.skyeraser.core.command.ColorEraseCommand;
import yo.lib.skyeraser.core.command.UndoHolder;
import yo.lib.skyeraser.util.Logger;

public class BrushEraser {
    private ColorEraseCommand currentPath;
    private Bitmap maskBitmap;
    /**
     * Snapshot of the drawn circle, one int per stamp pixel in row order; a non-zero entry marks a
     * pixel inside the brush.
     */
    private int[] brushPixels;
    private Paint paint = new Paint();
    private int strokeWidth;

    private Canvas maskCanvas;
    private UndoHolder listener;


    public BrushEraser(float strokeWidth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setColor(0xFFFF0000);
        // SRC with solid red and no anti-aliasing writes fully opaque pixels, so brushPixels and
        // every stamped mask are all-or-nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setStrokeWidth(strokeWidth);
    }

    /**
     * Recreates the square stamp at the current even width. For example, width 8 gives an 8x8
     * bitmap and a circle of radius 4 centred at (4,4); the circle is copied into brushPixels and
     * the bitmap is then cleared so it can serve as the per-touch mask.
     */
    private void rebuildBrush() {
        recycleBitmap();
        int halfStrokeWidth = Math.round(strokeWidth) / 2;
        int bmpSize = Math.round(strokeWidth);
        maskBitmap = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        brushPixels = new int[bmpSize * bmpSize];

        maskCanvas.drawColor(0);
        int center = maskCanvas.getWidth()/2;
        maskCanvas.drawCircle(center, center, halfStrokeWidth, paint);

        maskBitmap.getPixels(brushPixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        maskBitmap.eraseColor(0);
    }

    public void recycleBitmap() {
        if (maskBitmap != null)
            maskBitmap.recycle();
    }

    /**
     * Erase colour for Bitmap image according to brush setting strokeWidth
     * @param sourceBitmap Bitmap to erase colour from
     * @param bmpXStart x Canvas coordinate on the Bitmap image
     * @param bmpYStart y Canvas coordinate on the Bitmap image
     */
    public void eraseColor(Bitmap sourceBitmap, int bmpXStart, int bmpYStart) {
        Logger.debug("SkyColorEraser", "eraseColor: bmpXStart=%d, bmpYStart=%d", bmpXStart, bmpYStart);
        final int halfStrokeWidth = Math.round(strokeWidth) / 2;

        // The clamped rectangle trims the brush square to the bitmap so getPixels never reads
        // outside it, while bmpRect is the unclamped square the stamp loop walks.
        final int px_left = bmpXStart - halfStrokeWidth > 0 ? bmpXStart - halfStrokeWidth : 0;
        final int py_top = bmpYStart - halfStrokeWidth > 0 ? bmpYStart - halfStrokeWidth : 0;
        final int px_right = bmpXStart + halfStrokeWidth < sourceBitmap.getWidth() ? bmpXStart + halfStrokeWidth : sourceBitmap.getWidth();
        final int py_bottom = bmpYStart + halfStrokeWidth < sourceBitmap.getHeight() ? bmpYStart + halfStrokeWidth : sourceBitmap.getHeight();
        Rect clampedRect = new Rect(px_left, py_top, px_right, py_bottom); // if brush is at the edge
        Rect bmpRect = new Rect(bmpXStart - halfStrokeWidth, bmpYStart - halfStrokeWidth, bmpXStart + halfStrokeWidth, bmpYStart + halfStrokeWidth); // Brush rectangle if it will fit
        Rect fullRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()); // full bitmap rectangle

        // A touch outside the bitmap has no source colour to match, so nothing is stamped or
        // recorded.
        if (!fullRect.contains(bmpXStart, bmpYStart)) {
            Logger.debug("SkyColorEraser", "eraseColor: skipping point.");
            return;
        }

        int sourceColor = sourceBitmap.getPixel(bmpXStart, bmpYStart);
        maskBitmap.eraseColor(0);

        int[] c1 = new int[4];
        int[] c2 = new int[4];

        // copy the source pixels under the brush
        final int[] srcPixels = new int[clampedRect.width() * clampedRect.height()];
        sourceBitmap.getPixels(srcPixels, 0, clampedRect.width(), px_left, py_top, clampedRect.width(), clampedRect.height());

        // offset of the clamped area inside the brush rectangle
        final int offsetX = bmpRect.left < clampedRect.left ? clampedRect.left - bmpRect.left : 0;
        final int offsetY = bmpRect.top < clampedRect.top ? clampedRect.top - bmpRect.top : 0;

        int sourceMatchColor;
        for (int ypos = 0; ypos < maskCanvas.getHeight(); ypos++) {
            for (int xpos = 0; xpos < maskCanvas.getWidth(); xpos++) {
                int brushPixelIndex = maskCanvas.getWidth() * ypos + xpos;
                if (brushPixels[brushPixelIndex] != 0) {
                    // brush pixel in source bitmap coordinates
                    int bmpX = bmpRect.left + xpos;
                    int bmpY = bmpRect.top + ypos;

                    // Stamp pixels that fall outside the bitmap are skipped, so srcPixels is only
                    // indexed inside the clamped area.
                    if (bmpX >= 0 && bmpX <= sourceBitmap.getWidth() && bmpY >= 0 && bmpY <= sourceBitmap.getHeight()) {
                        if (fullRect.contains(bmpX, bmpY)) {
                            sourceMatchColor = srcPixels[xpos - offsetX + (ypos - offsetY) * clampedRect.width()];
                            FloodFiller.splitChannels(sourceMatchColor, c1);
                            FloodFiller.splitChannels(sourceColor, c2);
                            // A pixel is marked when none of its ARGB channels differs from the
                            // touched colour by more than FloodFiller's tolerance.
                            if (FloodFiller.matchesWithin(c1, c2) > 0) {
                                maskCanvas.drawPoint(xpos, ypos, paint);
                            }
                        }
                    }
                }
            }
        }

        currentPath.addPoint(bmpXStart, bmpYStart, maskBitmap); // position from source bitmap
        // instanceof is also false for null, so the red cache is invalidated only when a listener
        // is set.
        if (listener instanceof UndoHolder) {
            listener.invalidateRedCache();
        }
        Logger.debug("SkyColorEraser", "eraseColor: finished");
    }

    public void setListener(UndoHolder listener) {
        this.listener = listener;
    }

    public void setStrokeWidth(float strokeWidth) {
        Logger.debug("SkyColorEraser", "setStrokeWidth: strokeWidth=%f", strokeWidth);
        // Truncates, then rounds odd widths up: 7.8 becomes 7 and then 8, so halving in
        // rebuildBrush and startPath is exact.
        this.strokeWidth = (int) strokeWidth;
        if (this.strokeWidth % 2 != 0) { // make sure brush size is always even
            this.strokeWidth++;
        }
        rebuildBrush();
    }

    public void startPath() {
        Logger.debug("SkyColorEraser", "startPath");
        currentPath = new ColorEraseCommand();
        // Half the even width, the distance from a stamp's top-left corner to the touch point it
        // is centred on.
        currentPath.setOffset(strokeWidth/2);
        // This uses the listener, so setListener must be called before any startPath.
        listener.saveCommand(currentPath);
    }

    public void stopPath() {
        Logger.debug("SkyColorEraser", "stopPath");
        currentPath = null;
    }

}
