/*
 * Checks the built-in landscape table: its ids and their order, the info built for the village and
 * for the sky, and that the village's texture atlas in the assets has each required piece for each
 * season. The atlas uses the real layout text with a Texture sized from the PNG header but holding
 * no pixel data. Only names and sizes take part.
 */
package yo.lib.landscapes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.display.Texture;
import rs.lib.texture.TextureAtlas;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;

@RunWith(RobolectricTestRunner.class)
public class BuiltInLandscapesTest {

    @Test
    public void defaultAndSkyInfosAreLoadable() throws Exception {
        // Options falls back to the village, SkyLandscape has its own id.
        assertArrayEquals(new String[] {"com.yowindow.village", SkyLandscape.ID}, BuiltInLandscapes.ids);

        // items[0] goes with ids[0], the village.
        LandscapeInfo village = BuiltInLandscapes.createInfo("landscape", BuiltInLandscapes.items[0]);
        assertEquals("com.yowindow.village", village.getId());
        assertNotEquals(LandscapeInfo.TYPE_PICTURE, village.getType());
        assertTrue(village.getWidth() > 0 && village.getHeight() > 0);
        // The horizon must lie in the range (0, height].
        assertTrue(village.getHorizonLevel() > 0 && village.getHorizonLevel() <= village.getHeight());
        // newInstance needs a public no-argument constructor on the landscape class.
        Landscape landscape = village.getLandscapeClass().newInstance();
        assertTrue(landscape instanceof VillageLandscape);

        // The atlas in the landscape folder has every piece in every season.
        String base = "src/main/assets/atlas/" + village.getUrl();
        // The layout text is read as UTF-8 from the .txt beside the .png of the same name.
        TextureAtlas atlas = new TextureAtlas(sheet(base + ".png"),
                new String(Files.readAllBytes(Paths.get(base + ".txt")), StandardCharsets.UTF_8));
        for (String season : SeasonMap.SEASONS) {
            SpriteTreeSeasonBook book = new SpriteTreeSeasonBook(atlas, season);
            for (String key : new String[] {"hills", "ground", "house", "tree"}) {
                // The failure message names the key and the season, e.g. "tree in " followed by
                // the season name.
                assertNotNull(key + " in " + season, book.buildDobForKey(key));
            }
        }

        LandscapeInfo sky = BuiltInLandscapes.createInfo("landscape", BuiltInLandscapes.items[1]);
        assertEquals(SkyLandscape.ID, sky.getId());
        assertEquals(SkyLandscape.class, (Class<?>) sky.getLandscapeClass());
    }

    /**
     * A sheet of the size written in the PNG header.
     */
    private static Texture sheet(String path) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            // A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and
            // 4-byte type. The next two big-endian ints are the width and height, which readInt
            // reads in that byte order.
            in.skipBytes(16);
            Texture t = new Texture();
            // The buffer has dimensions but no pixel data.
            t.setPixelBuffer(new PixelBuffer(in.readInt(), in.readInt(), null));
            return t;
        } finally {
            in.close();
        }
    }
}
