/*
 * Checks that FloodFiller, spreading from one pixel, marks neighbours whose colour lies within the
 * HSV thresholds set around the tapped colour. It checks that the fill stops at a colour outside
 * them and that pixels already set in the mask stay unwritten. The thresholds are set through a
 * static setter, so they stay in place for later fills.
 */
package yo.lib.skyeraser.colorkill;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Robolectric: Bitmap pixels and Color.colorToHSV.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillerTest {
    /**
     * Opaque red, the value the fill writes into the result for each filled pixel.
     */
    private static final int KILL = 0xFFFF0000;

    @Test
    public void fillSpreadsOverColoursWithinThresholdsOnlyAndSparesMaskedPixels() {
        int sky = Color.HSVToColor(new float[]{210, 0.6f, 0.9f});
        // Value 0.1 lower: inside the 0.15 value range around the tapped colour.
        int hazySky = Color.HSVToColor(new float[]{210, 0.6f, 0.8f});
        // Value 0.3 lower: outside it.
        int darkSky = Color.HSVToColor(new float[]{210, 0.6f, 0.6f});
        int ground = Color.HSVToColor(new float[]{100, 0.6f, 0.9f});
        int[] rows = {sky, hazySky, darkSky, ground};

        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) photo.setPixel(x, y, rows[y]);
        }
        Bitmap mask = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Marks (1, 1) in the hazy row as already masked, so the fill must pass it by.
        mask.setPixel(1, 1, 0xFFDC0000);
        Bitmap result = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        HsvThresholds thresholds = new HsvThresholds(50);
        // The thresholds are centred on the sky colour, the colour at the start point (0, 0).
        thresholds.setColor(sky);
        FloodFiller.setThresholds(thresholds);
        FloodFiller.floodFill(new Point(0, 0), photo, result, mask, KILL);

        // The far end of the start row is reached.
        assertEquals(KILL, result.getPixel(3, 0));
        // The hazy row is filled too, within the value range.
        assertEquals(KILL, result.getPixel(2, 1));
        assertEquals("masked pixel is not written", 0, result.getPixel(1, 1));
        // The dark row is outside the range and stays empty.
        assertEquals(0, result.getPixel(0, 2));
        // The ground row is also empty: the fill could reach it only through the dark row.
        assertEquals(0, result.getPixel(0, 3));
    }
}
