package yo.lib.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.texture.TextureAtlas;

/**
 * Display objects of a land, built from one atlas whose regions may come in season variants,
 * named KEY_SEASON (tree_winter). A key builds a container named after it that holds an Image
 * named "content"; a key with no region builds nothing. Changing the season re-textures every
 * image built so far.
 */
public class SpriteTreeSeasonBook {
	private TextureAtlas myAtlas;
	private String mySeasonId;
	private ArrayList<String> myBuiltKeys = new ArrayList<String>();
	private ArrayList<Image> myBuiltImages = new ArrayList<Image>();

	public SpriteTreeSeasonBook(TextureAtlas atlas, String seasonId) {
		myAtlas = atlas;
		mySeasonId = seasonId;
	}

	public DisplayObject buildDobForKey(String key) {
		Texture texture = findTexture(key);
		if (texture == null) return null;
		Image image = new Image(texture);
		image.name = "content";
		DisplayObjectContainer dob = new DisplayObjectContainer();
		dob.name = key;
		dob.addChild(image);
		myBuiltKeys.add(key);
		myBuiltImages.add(image);
		return dob;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	public void setSeasonId(String value) {
		if (value == null ? mySeasonId == null : value.equals(mySeasonId)) return;
		mySeasonId = value;
		for (int i = myBuiltImages.size() - 1; i >= 0; i--) {
			Image image = myBuiltImages.get(i);
			// Images of parts that were detached or disposed are forgotten.
			if (image.isDisposed() || image.parent == null || image.parent.parent == null) {
				myBuiltImages.remove(i);
				myBuiltKeys.remove(i);
				continue;
			}
			image.setTexture(findTexture(myBuiltKeys.get(i)));
		}
	}

	/**
	 * The season variant of the key when the atlas has one, else the plain region, else null.
	 */
	private Texture findTexture(String key) {
		Texture texture = myAtlas.getTexture(key + "_" + mySeasonId);
		if (texture == null) texture = myAtlas.getTexture(key);
		return texture;
	}
}
