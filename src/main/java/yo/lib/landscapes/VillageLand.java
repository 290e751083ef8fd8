package yo.lib.landscapes;

import rs.lib.Log2;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.CompositeTask;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.EggHuntPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The village land. Its pieces come from the atlas in the landscape's texture folder, one region
 * each (in season variants where they change with the season), and are placed by the table below.
 * The eggs of the hunt hide in it.
 */
class VillageLand extends LandPart {
	/**
	 * Part id, then x, y, width and height in vector units of the land (800 x 400, horizon at 300).
	 */
	private static final Object[][] PLACES = new Object[][] {
		{"hills", 0, 220, 800, 90},
		{"ground", 0, 290, 800, 110},
		{"house", 250, 240, 120, 70},
		{"tree", 560, 180, 60, 130}
	};

	/**
	 * Where the eggs of the hunt hide, in vector units of the land.
	 */
	private static final float[][] EGG_PLACES = new float[][] {
		{40, 330}, {130, 372}, {215, 305}, {262, 300}, {350, 350},
		{432, 382}, {505, 318}, {578, 302}, {660, 360}, {755, 335}
	};

	private TextureAtlasLoadTask myAtlasTask;

	VillageLand() {
		super("land");

		add(new AirCoveredPart("hills", 1500, 3000));

		BirdsPart birds = new BirdsPart(2000, "birds", null);
		birds.setVectorHeight(150);
		add(birds);

		AirCoveredPart ground = new AirCoveredPart("ground", 20, 600);
		ground.snowInWinter = true;
		add(ground);

		AirCoveredPart house = new AirCoveredPart("house", 200, 200);
		// The chimney at the right end of the roof.
		Landscape.addHouseSmokePart(house, 100, 0, 200);
		add(house);

		add(new AirCoveredPart("tree", 300, 300));

		add(new EggHuntPart(EGG_PLACES));
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage yoStage) {
		myAtlasTask = new TextureAtlasLoadTask(yoStage.getRenderer(), getLandscape().getTextureDir());
		task.add(myAtlasTask);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		String seasonId = findSeasonId();
		if (seasonBook == null) {
			TextureAtlas atlas = myAtlasTask == null ? null : myAtlasTask.getAtlas();
			if (atlas == null) {
				Log2.error("VillageLand.doAttach(), atlas missing, dir=" + getLandscape().getTextureDir());
				return;
			}
			seasonBook = new SpriteTreeSeasonBook(atlas, seasonId);
		}
		seasonBook.setSeasonId(seasonId);
	}

	/**
	 * Without the atlas the pieces are not built and the land stays empty.
	 */
	@Override
	public DisplayObject buildDobForKey(String key) {
		if (seasonBook == null) return null;
		return super.buildDobForKey(key);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (seasonBook != null && (delta.all || delta.day)) {
			seasonBook.setSeasonId(findSeasonId());
		}
	}

	/**
	 * Summer where the location has no season.
	 */
	private String findSeasonId() {
		String seasonId = stageModel.getDay().getSeasonId();
		return seasonId == null ? SeasonMap.SEASON_SUMMER : seasonId;
	}

	@Override
	protected void doLayout() {
		float vs = getVectorScale();
		for (int i = 0; i < PLACES.length; i++) {
			Object[] place = PLACES[i];
			DisplayObject dob = findChildDob((String) place[0]);
			if (dob == null) continue;
			dob.setX((Integer) place[1] * vs);
			dob.setY((Integer) place[2] * vs);
			DisplayObject content = ((DisplayObjectContainer) dob).getChildByName("content");
			content.setSize((Integer) place[3] * vs, (Integer) place[4] * vs);
		}
	}

	private DisplayObject findChildDob(String id) {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (id.equals(part.getId())) return part.getDob();
		}
		return null;
	}

	@Override
	protected void doDispose() {
		if (myAtlasTask != null && myAtlasTask.getAtlas() != null) {
			myAtlasTask.getAtlas().dispose();
		}
	}
}
