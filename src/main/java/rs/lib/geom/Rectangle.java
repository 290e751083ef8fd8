/*
 * A mutable float rectangle with a corner at x, y and a width and height; ScalableImage cuts
 * texture slices with it.
 */
package rs.lib.geom;

public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // Prints e.g. [0.0, 8.0, 11.0 x 24.0].
        return "[" + x + ", " + y + ", " + width + " x " + height + "]";
    }
}
