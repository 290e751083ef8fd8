/*
 * Holds a start and an end exactly as given; start may be larger than end.
 */
package rs.lib;

public class FloatRange {

    private final float myStart;
    private final float myEnd;

    public FloatRange(float start, float end) {
        myStart = start;
        myEnd = end;
    }

    public float getStart() {
        return myStart;
    }

    public float getEnd() {
        return myEnd;
    }
}
