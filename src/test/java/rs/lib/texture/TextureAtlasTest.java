/*
 * Checks TextureAtlas parsing of text lines holding a name followed by x, y, width and height.
 * Comment lines starting with # and blank lines are skipped. Regions can be looked up by name or
 * by prefix, and lines with too few fields or regions outside the sheet are rejected.
 */
package rs.lib.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.display.Texture;
import rs.lib.display.TextureRegion;

public class TextureAtlasTest {

    /**
     * A texture whose pixel buffer has only a size; parsing checks regions against these
     * dimensions.
     */
    private static Texture sheet(int w, int h) {
        Texture t = new Texture();
        t.setPixelBuffer(new PixelBuffer(w, h, null));
        return t;
    }

    @Test
    public void parsesRegionsAndOrdersFramesByName() {
        TextureAtlas atlas = new TextureAtlas(sheet(64, 32),
                "# comment\n"
                + "bird_0001 16 0 16 16\n"
                + "\n"
                + "bird_0000 0 0 16 16\n"
                + "close-button 32 0 32 32\n");

        Texture close = atlas.getTexture("close-button");
        assertEquals(32, close.getWidth());
        assertEquals(32f, close.getFrame().x, 0);
        assertNull(atlas.getTexture("missing"));

        // Regions come back sorted by name, even though bird_0001 appears first in the text.
        TextureRegion[] birds = atlas.getRegions("bird_");
        assertEquals(2, birds.length);
        assertEquals("bird_0000", birds[0].name);
        assertEquals(16f, birds[1].getFrame().x, 0);
    }

    @Test
    public void rejectsMalformedLineAndRegionOutsideSheet() {
        try {
            // Only four fields, so the height is missing.
            new TextureAtlas(sheet(64, 32), "a 0 0 16\n");
            fail("short line accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            // 56 + 16 = 72 goes past the sheet's width of 64.
            new TextureAtlas(sheet(64, 32), "a 56 0 16 16\n");
            fail("region outside the sheet accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
