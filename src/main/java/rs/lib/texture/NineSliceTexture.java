package rs.lib.texture;

import rs.lib.display.Texture;
import rs.lib.geom.Rectangle;

/**
 * A texture cut into a 3x3 grid for stretching: the corners keep their size, the edges stretch
 * along one axis and the centre along both. grid is the centre cell in texture pixels.
 */
public class NineSliceTexture {
    public final Texture texture;
    public final Rectangle grid;

    public NineSliceTexture(Texture texture, Rectangle grid) {
        this.texture = texture;
        this.grid = grid;
    }
}
