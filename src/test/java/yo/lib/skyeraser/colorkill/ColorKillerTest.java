/*
 * Checks that ColorKiller in the GAIA mode marks, from one tapped pixel, every pixel close in
 * colour to the picked sky and leaves other colours empty. The photo is a 3×3 bitmap with rows of
 * sky, hazy sky and ground.
 */
package yo.lib.skyeraser.colorkill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.core.DrawingView;

// Robolectric: Bitmap pixels and Color.colorToHSV.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorKillerTest {
    @Test
    public void killMarksPixelsCloseToTheTappedColourOnly() {
        int sky = Color.HSVToColor(new float[]{210, 0.6f, 0.9f});
        // Hazy sky is 5 degrees off in hue and a little lower in saturation and value, so it
        // should count as close; ground is 110 degrees off and should not.
        int hazySky = Color.HSVToColor(new float[]{215, 0.55f, 0.8f});
        int ground = Color.HSVToColor(new float[]{100, 0.6f, 0.4f});
        int[] rows = {sky, hazySky, ground};
        Bitmap photo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) photo.setPixel(x, y, rows[y]);
        }

        ColorKiller killer = new ColorKiller(DrawingView.COLOR_KILL_MODE_GAIA);
        killer.setPickedColor(sky);
        killer.setSourceBitmap(photo);
        // The tap is in the sky row; true shows that pixels were marked.
        assertTrue(killer.killColorAt(1, 0));

        Bitmap result = killer.getResultBitmap();
        for (int x = 0; x < 3; x++) {
            // opaque, as the editor reads its masks by alpha
            assertEquals(0xFF, Color.alpha(result.getPixel(x, 0)));
            // The hazy row is marked even though it was not tapped.
            assertEquals(0xFF, Color.alpha(result.getPixel(x, 1)));
            // Ground pixels stay fully transparent black, the value 0.
            assertEquals(0, result.getPixel(x, 2));
        }
    }
}
