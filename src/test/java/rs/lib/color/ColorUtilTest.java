/*
 * Checks colour interpolation between keyed points, and HSB conversion, brightness and multiply in
 * ColorUtil.
 */
package rs.lib.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.InterpolationPoint;

public class ColorUtilTest
{
    @Test
    @SuppressWarnings("unchecked")
    public void interpolatorMixesNeighbourKeysAndHoldsTheEnds()
    {
        Interpolator interpolator = new Interpolator(new InterpolationPoint[] {
                new InterpolationPoint<Integer>(-10, 0x000000),
                new InterpolationPoint<Integer>(0, 0xFF8000),
                new InterpolationPoint<Integer>(10, 0xFFFFFF)});
        // At -5, halfway from 0x000000 to 0xFF8000, each channel halves: 0xFF gives 0x80 and 0x80
        // gives 0x40, so 0x804000. Past either end, the end colour holds.
        assertEquals(0x804000, interpolator.get(-5));
        assertEquals(0xFFC080, interpolator.get(5));
        assertEquals(0x000000, interpolator.get(-90));
        assertEquals(0xFFFFFF, interpolator.get(90));
    }

    @Test
    public void hsbRoundTripAndBrightnessChange()
    {
        ColorHolder h = new ColorHolder();
        ColorUtil.toHsb(0x2B6794, h);
        assertEquals(0x2B6794, ColorUtil.fromHsb(h));
        assertEquals(0x94 / 255f, h.getBrightness(), 1e-6);

        ColorUtil.toHsb(0xFF0000, h);
        h.setBrightness(0.5f);
        // Half brightness of red gives 0x80 (0.5 × 255 rounds to 128). Zero saturation makes all
        // channels 0x80. Multiply scales 0xFF8000 by 128/255 per channel: 0xFF gives 0x80 and 0x80
        // gives 0x40.
        assertEquals(0x800000, ColorUtil.fromHsb(h));
        h.setSaturation(0);
        assertEquals(0x808080, ColorUtil.fromHsb(h));
        assertEquals(0x804000, ColorUtil.multiply(0xFF8000, 0x808080));
    }
}
