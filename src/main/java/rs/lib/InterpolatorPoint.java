package rs.lib;

/**
 * An int value (a colour) at a position x, the input of rs.lib.interpolation.Interpolator.
 */
public class InterpolatorPoint {

    public final float x;
    public final int value;

    public InterpolatorPoint(float x, int value) {
        this.x = x;
        this.value = value;
    }
}
