/*
 * Checks the wind-speed-to-water-colour mapping of the sea and river singletons at calm, mid and
 * strong wind.
 */
package yo.lib.effects.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WindToWaterColorInterpolatorTest {

    @Test
    public void waterDarkensWithWind() {
        WindToWaterColorInterpolatorForSea sea = WindToWaterColorInterpolatorForSea.instance;
        assertEquals(0x7DA8, sea.get(0));
        assertEquals(0x06184B, sea.get(20));
        // Speeds above 20 keep the colour of 20, so the mapping is clamped at the top.
        assertEquals(0x06184B, sea.get(35));
        int mid = sea.get(10);
        // Half way the blue channel lies between calm and storm.
        assertTrue((mid & 0xFF) < 0xA8 && (mid & 0xFF) > 0x4B);
        // The river uses its own mapping, with a different colour at strong wind.
        assertEquals(0x1A2328, WindToWaterColorInterpolatorForRiver.instance.get(20));
    }
}
