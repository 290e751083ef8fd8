package rs.lib.texture;

import rs.lib.display.Texture;

/**
 * A texture cut into three parts along one axis for stretching: both caps keep their size, the
 * middle part (start .. start + size, in texture pixels) stretches.
 */
public class ThreeSliceTexture {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public final Texture texture;
    public final float start;
    public final float size;
    public final int orientation;

    public ThreeSliceTexture(Texture texture, float start, float size) {
        this(texture, start, size, HORIZONTAL);
    }

    public ThreeSliceTexture(Texture texture, float start, float size, int orientation) {
        this.texture = texture;
        this.start = start;
        this.size = size;
        this.orientation = orientation;
    }
}
