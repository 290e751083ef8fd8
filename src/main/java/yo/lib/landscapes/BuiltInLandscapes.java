package yo.lib.landscapes;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;

/**
 * The landscapes that come with the app: the village (the default one) and the plain sky.
 */
public class BuiltInLandscapes {
	public static final String TYPE = "native";

	public static class Item {
		public final String id;
		public final String name;
		/**
		 * Folder of the landscape's assets under the root given to createInfo(), or null when it
		 * has none.
		 */
		public final String dirName;
		public final Class<? extends Landscape> landscapeClass;
		public final int width;
		public final int height;
		public final int horizonLevel;

		public Item(String id, String name, String dirName, Class<? extends Landscape> landscapeClass, int width, int height, int horizonLevel) {
			this.id = id;
			this.name = name;
			this.dirName = dirName;
			this.landscapeClass = landscapeClass;
			this.width = width;
			this.height = height;
			this.horizonLevel = horizonLevel;
		}
	}

	public static final Item[] items = new Item[] {
		new Item(VillageLandscape.ID, "Village", "village", VillageLandscape.class, 800, 400, 300),
		new Item(SkyLandscape.ID, "Sky", null, SkyLandscape.class, -1, -1, -1)
	};

	public static final String[] ids = new String[] {VillageLandscape.ID, SkyLandscape.ID};

	/**
	 * The info of a built-in landscape whose assets lie in the folder dirName under rootDir.
	 */
	@SuppressWarnings("unchecked")
	public static LandscapeInfo createInfo(String rootDir, Item item) {
		LandscapeInfo info = new LandscapeInfo();
		info.setId(item.id);
		info.setName(item.name);
		info.setType(TYPE);
		info.setLandscapeClass((Class<Landscape>) item.landscapeClass);
		info.setWidth(item.width);
		info.setHeight(item.height);
		info.setHorizonLevel(item.horizonLevel);
		if (item.dirName != null) info.setUrl(rootDir + "/" + item.dirName);
		return info;
	}
}
