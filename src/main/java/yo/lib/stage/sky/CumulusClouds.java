package yo.lib.stage.sky;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.StringUtils;

import yo.lib.stage.model.YoStageModel;

/**
 * Cumulus clouds in the upper part of the sky, as many as the cloud cover asks for, lit by the
 * ambient light. Overcast has none (the overcast sheet covers the sky).
 */
public class CumulusClouds extends DisplayObjectContainer {
	private static final int MAX_COUNT = 7;

	private YoStageModel myStageModel;
	private Texture myCloudTexture;
	private AmelieController myAmelieController;
	private int myCount = 0;

	public CumulusClouds(YoStageModel stageModel, TextureAtlas atlas) {
		name = "cumulus";
		myStageModel = stageModel;
		if (atlas != null) {
			myCloudTexture = atlas.getTexture("cloud");
		}
		myAmelieController = new AmelieController(this, atlas);
	}

	public AmelieController getAmelieController() {
		return myAmelieController;
	}

	/**
	 * Number of clouds shown now.
	 */
	public int getCount() {
		return myCount;
	}

	void update(float width, float height) {
		String clouds = myStageModel.getWeather().sky.clouds.getValue();
		int count = 0;
		if (StringUtils.equal(clouds, "fair")) count = 2;
		else if (StringUtils.equal(clouds, "partlyCloudy")) count = 4;
		else if (StringUtils.equal(clouds, "mostlyCloudy")) count = MAX_COUNT;
		if (myCloudTexture == null) count = 0;
		setCount(count);

		int light = myStageModel.light.getAmbientLightColor();
		for (int i = 0; i < myCount; i++) {
			DisplayObject cloud = children.get(i);
			// spread over the width, alternating heights in the upper half
			float cw = width / MAX_COUNT * 1.5f;
			cloud.setSize(cw, cw / 2);
			cloud.setX(width * (i + 0.5f) / myCount - cw / 2);
			cloud.setY(height * (i % 2 == 0 ? 0.1f : 0.25f));
			cloud.setColor(light);
		}
		myAmelieController.layout(width, height);
	}

	private void setCount(int count) {
		while (myCount < count) {
			Image cloud = new Image(myCloudTexture);
			cloud.name = "cloud";
			addChildAt(cloud, myCount);
			myCount++;
		}
		while (myCount > count) {
			myCount--;
			children.get(myCount).dispose();
		}
	}
}
