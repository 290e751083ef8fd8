/*
 * A Point that marks a touch position, adding nothing to Point.
 */
package rs.lib.touch;

import rs.lib.geom.Point;

public class TouchPoint extends Point {
    public TouchPoint(float x, float y) {
        super(x, y);
    }
}
