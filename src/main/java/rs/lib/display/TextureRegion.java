package rs.lib.display;

import rs.lib.geom.Rectangle;

/**
 * A rectangle of a texture, drawn as a texture of its own.
 */
public class TextureRegion extends Texture {

    public TextureRegion(Texture texture, Rectangle rect) {
        super(texture, rect);
    }
}
