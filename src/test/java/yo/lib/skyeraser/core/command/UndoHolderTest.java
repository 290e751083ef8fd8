/*
 * Draws one horizontal stroke into UndoHolder's 20x20 mask, then checks that savePath both paints
 * the pixels and records a history step. It then checks that undo clears those pixels and empties
 * the history again. The mask bitmap is handed over through initRedBitmap before any path is
 * saved.
 */
package yo.lib.skyeraser.core.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.core.SaveResult;

// Robolectric: the mask is drawn with Canvas, so real pixels are needed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoHolderTest {
    /**
     * Opaque colour that marks sky in the mask; it is also the value read back from the painted
     * pixels.
     */
    private static final int SKY = 0xFFDC0000;

    @Test
    public void strokeMarksMaskAndUndoTakesItBack() {
        UndoHolder history = new UndoHolder();
        history.initRedBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertTrue(history.isEmpty());

        Paint pen = new Paint();
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(4);
        pen.setColor(SKY);
        // SRC replaces the destination pixels with the pen colour instead of blending over the
        // transparent mask, so the exact SKY value can be asserted.
        pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Path stroke = new Path();
        stroke.moveTo(0, 10);
        stroke.lineTo(20, 10);
        // The stroke runs along y = 10 with width 4, so it covers about y 8 to 12 across the whole
        // width; the trailing zeros are passed as given.
        history.savePath(stroke, pen, pen, 0, 0);

        assertFalse(history.isEmpty());
        assertEquals(SKY, history.getRedBitmap().getPixel(10, 10));
        // (10, 2) lies 8 pixels above the stroke's centre line, well outside its 4-pixel width, so
        // it stays 0.
        assertEquals(0, history.getRedBitmap().getPixel(10, 2));

        // undo reports SaveResult.OK when it has a step to take back.
        assertEquals(SaveResult.OK, history.undo());
        assertTrue(history.isEmpty());
        assertEquals(0, history.getRedBitmap().getPixel(10, 10));
    }
}
