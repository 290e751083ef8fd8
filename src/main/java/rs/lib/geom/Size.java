/*
 * A mutable pair of float width and height; toString prints e.g. [32.0 x 16.0].
 */
package rs.lib.geom;

public class Size {
    public float width;
    public float height;

    public Size() {
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "[" + width + " x " + height + "]";
    }
}
