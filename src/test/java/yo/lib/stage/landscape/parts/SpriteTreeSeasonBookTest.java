/*
 * Builds a 64x16 atlas with three 16x16 regions and checks how SpriteTreeSeasonBook builds pieces
 * by key. A key with no region gives null, and a piece uses its region for the current season when
 * one exists. It also checks that setSeasonId retextures pieces already built and shown, and
 * leaves pieces without season variants unchanged.
 */
package yo.lib.stage.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.texture.TextureAtlas;

public class SpriteTreeSeasonBookTest {

    @Test
    public void seasonChangeRetexturesBuiltPieces() {
        Texture sheet = new Texture();
        sheet.setPixelBuffer(new PixelBuffer(64, 16, null));
        TextureAtlas atlas = new TextureAtlas(sheet,
                "house 0 0 16 16\ntree_summer 16 0 16 16\ntree_winter 32 0 16 16\n");
        SpriteTreeSeasonBook book = new SpriteTreeSeasonBook(atlas, "summer");

        // The atlas has no region for "pond" in any form, so no piece is built.
        assertNull(book.buildDobForKey("pond"));
        DisplayObjectContainer tree = (DisplayObjectContainer) book.buildDobForKey("tree");
        DisplayObjectContainer house = (DisplayObjectContainer) book.buildDobForKey("house");
        // Pieces count as shown while they sit in a land container.
        DisplayObjectContainer land = new DisplayObjectContainer();
        land.addChild(tree);
        land.addChild(house);
        Image treeImage = (Image) tree.getChildByName("content");
        // A book created for "summer" takes tree_summer for the key "tree".
        assertEquals(atlas.getTexture("tree_summer"), treeImage.getTexture());

        book.setSeasonId("winter");
        // The same Image object now holds the winter texture, so built pieces are updated in place
        // rather than rebuilt.
        assertEquals(atlas.getTexture("tree_winter"), treeImage.getTexture());
        // A piece without season variants keeps its region.
        assertEquals(atlas.getTexture("house"), ((Image) house.getChildByName("content")).getTexture());
    }
}
