/*
 * Checks two things about gradients, which are lists of colour and ratio stops. First, a
 * GradientInterpolator blends two keyed gradients onto the union of their stop ratios, and it
 * returns lists that the caller can change freely. Second, GradientUtil.interpolate reads one
 * colour at a ratio and puts the top byte into a separate alpha value.
 */
package rs.lib.gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

import rs.lib.InterpolationPoint;
import rs.lib.color.AlphaColor;

public class GradientInterpolatorTest
{
    /**
     * Turns a flat argument list into stops, reading colour then ratio; it expects an even number
     * of ints.
     */
    private static ArrayList<GradientPoint> gradient(int... colorRatioPairs)
    {
        ArrayList<GradientPoint> g = new ArrayList<GradientPoint>();
        for (int i = 0; i < colorRatioPairs.length; i += 2) g.add(new GradientPoint(colorRatioPairs[i], colorRatioPairs[i + 1]));
        return g;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keysWithDifferentStopsAreMixedOnTheUnionOfTheirRatios()
    {
        // The keys sit at 0 and 10, so asking for 5 mixes each of them by half; the first key has
        // stops at 0 and 0xFF, the second at 0, 0x80 and 0xFF.
        GradientInterpolator interpolator = new GradientInterpolator(new InterpolationPoint[] {
                new InterpolationPoint<ArrayList<GradientPoint>>(0, gradient(0x000000, 0, 0x0000FF, 0xFF)),
                new InterpolationPoint<ArrayList<GradientPoint>>(10, gradient(0x000000, 0, 0xFF0000, 0x80, 0xFFFFFF, 0xFF))});

        ArrayList<GradientPoint> mid = interpolator.getCopy(5);
        // The union of {0, 0xFF} and {0, 0x80, 0xFF} is three stops.
        assertEquals(3, mid.size());
        assertEquals(0x80, mid.get(1).ratio, 0);
        // At 0x80 the first key is 0x000080 (half way to blue), the second 0xFF0000.
        assertEquals(0x800040, mid.get(1).color);
        assertEquals(0xFF, mid.get(2).ratio, 0);
        // At 0xFF the keys are 0x0000FF and 0xFFFFFF, so red and green average to 0x80 and blue
        // stays 0xFF.
        assertEquals(0x8080FF, mid.get(2).color);

        // Outside the keys the end gradient holds, as a new list.
        ArrayList<GradientPoint> above = interpolator.getCopy(99);
        assertEquals(0xFFFFFF, above.get(2).color);
        // Changing a point of the returned list leaves the next result untouched, so the points
        // are not shared between calls either.
        above.get(2).color = 0;
        assertEquals(0xFFFFFF, interpolator.getCopy(99).get(2).color);
    }

    @Test
    public void interpolateSplitsTheTopByteIntoAlpha()
    {
        AlphaColor out = new AlphaColor();
        // Ratio 100 is halfway between the stops at 0 and 200, and the call returns the AlphaColor
        // it was given.
        assertSame(out, GradientUtil.interpolate(gradient(0x00FF0000, 0, 0xFF0000FF, 200), 100, out));
        assertEquals(0x800080, out.color);
        // The top byte goes from 0x00 to 0xFF, so the halfway value 0x80 out of 255 is about 0.5.
        assertEquals(0.5f, out.alpha, 0.01f);
        // Past the last stop its colour holds.
        GradientUtil.interpolate(gradient(0x00FF0000, 0, 0xFF0000FF, 200), 255, out);
        assertEquals(0x0000FF, out.color);
        assertEquals(1f, out.alpha, 0);
        // With no stops there is nothing to read, and the result is null.
        assertNull(GradientUtil.interpolate(new ArrayList<GradientPoint>(), 10, out));
    }
}
