package rs.lib;

/**
 * A range given as min and max; its start is min and its end is max.
 */
public class Range extends FloatRange {

    public Range(float min, float max) {
        super(min, max);
    }

    public float getMin() {
        return getStart();
    }

    public float getMax() {
        return getEnd();
    }
}
