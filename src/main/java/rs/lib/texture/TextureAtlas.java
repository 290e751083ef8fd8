package rs.lib.texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import rs.lib.display.Frame;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.display.TextureRegion;
import rs.lib.geom.Rectangle;

/**
 * Named regions of one sheet texture. The region list is plain text, one region a line:
 * "name x y width height" in sheet pixels; empty lines and lines starting with # are skipped.
 */
public class TextureAtlas {
    public String name;
    private Texture mySheet;
    private LinkedHashMap<String, TextureRegion> myRegions = new LinkedHashMap<String, TextureRegion>();

    public TextureAtlas(Texture sheet, String regionList) {
        mySheet = sheet;
        String[] lines = regionList.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+");
            if (parts.length != 5) {
                throw new IllegalArgumentException("Atlas line " + (i + 1) + " is not \"name x y width height\": " + line);
            }
            Rectangle rect = new Rectangle(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                    Float.parseFloat(parts[3]), Float.parseFloat(parts[4]));
            if (rect.x < 0 || rect.y < 0 || rect.width <= 0 || rect.height <= 0
                    || rect.x + rect.width > sheet.getWidth() || rect.y + rect.height > sheet.getHeight()) {
                throw new IllegalArgumentException("Atlas region outside the sheet, line " + (i + 1) + ": " + line);
            }
            TextureRegion region = new TextureRegion(sheet, rect);
            region.name = parts[0];
            myRegions.put(parts[0], region);
        }
    }

    public Texture getSheet() {
        return mySheet;
    }

    /**
     * Returns null when the atlas has no region of that name.
     */
    public Texture getTexture(String name) {
        return myRegions.get(name);
    }

    /**
     * A new image showing the named region, or null when there is none.
     */
    public Image createBitmap(String name) {
        Texture texture = getTexture(name);
        if (texture == null) return null;
        Image image = new Image(texture);
        image.name = name;
        return image;
    }

    /**
     * The region as a clip frame, or null when there is none.
     */
    public Frame getFrame(String name) {
        Texture texture = getTexture(name);
        if (texture == null) return null;
        return new Frame(name, texture);
    }

    /**
     * All regions whose names start with the prefix, ordered by name (e.g. bird_0000, bird_0001).
     */
    public TextureRegion[] getRegions(String prefix) {
        ArrayList<String> names = new ArrayList<String>();
        for (String key : myRegions.keySet()) {
            if (key.startsWith(prefix)) names.add(key);
        }
        Collections.sort(names);
        TextureRegion[] result = new TextureRegion[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = myRegions.get(names.get(i));
        }
        return result;
    }

    public void dispose() {
        myRegions.clear();
        if (mySheet != null) {
            mySheet.dispose();
            mySheet = null;
        }
    }
}
