package yo.lib.skyeraser.ui.tools;

import android.graphics.Bitmap;
import android.graphics.Point;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.DrawingView;

/**
 * Handles eraser-related operations
 */
public class EraserController {

    private ColorKiller colorKiller;
    private DrawingView drawingView;

    public EraserController(final ColorKiller killer, DrawingView drawingView) {
        colorKiller = killer;
        this.drawingView = drawingView;
    }

    /**
     * Handles touch event by eliminating necessary color from the photo
     *
     * @param x x coordinate of touch event
     * @param y y coordinate of touch event
     */
    public void onTouch(float x, float y) {
        if (!colorKiller.killColorAt(x, y)) {
        }
    }

    public void applyColorKill(Bitmap photoBitmap) {
        colorKiller.setSourceBitmap(drawingView.getPhoto());
    }

    /**
     * Points the color killer's source at the drawing view's current photo, then sets the mask.
     */
    public void applyColorKillWithMask(Bitmap photoBitmap, Bitmap masBitmap) {
        applyColorKill(photoBitmap);
        colorKiller.setMaskBitmap(masBitmap);
    }

    /**
     * Hands the color killer's current result bitmap to the drawing view to composite.
     */
    public void updateView() {
        drawingView.applyColorKill(drawingView.compositeResult(colorKiller.getResultBitmap()));
    }

    /**
     * The picked color is passed on to the color killer.
     */
    public void setPickedColor(int color) {
        colorKiller.setPickedColor(color);
    }

    public void paintAt(Point point) {
        colorKiller.floodKill(point);
    }

    /**
     * Releases the bitmaps held by the color killer.
     */
    public void reset() {
        colorKiller.recycleBitmaps();
    }
}
