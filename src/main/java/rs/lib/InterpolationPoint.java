package rs.lib;

/**
 * A value at a position x, the input of interpolators.
 */
public class InterpolationPoint<T> {

    public final float x;
    public final T value;

    public InterpolationPoint(float x, T value) {
        this.x = x;
        this.value = value;
    }
}
