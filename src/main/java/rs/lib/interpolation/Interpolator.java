package rs.lib.interpolation;

import rs.lib.InterpolatorPoint;

/**
 * Int values (colours) keyed by ascending x.
 */
public class Interpolator {
    protected InterpolatorPoint[] myPoints;

    public Interpolator(InterpolatorPoint[] points) {
        myPoints = points;
    }
}
