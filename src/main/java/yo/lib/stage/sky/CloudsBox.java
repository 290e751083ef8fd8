/*
 * Holds the sky's cloud layer, the cumulus clouds, and passes sky size changes on to it.
 */
package yo.lib.stage.sky;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.model.YoStageModel;

/**
 * The cloud layers of the sky.
 */
public class CloudsBox extends DisplayObjectContainer {
	public CumulusClouds cumulusClouds;

	public CloudsBox(YoStageModel stageModel, TextureAtlas atlas) {
		name = "clouds";
		cumulusClouds = new CumulusClouds(stageModel, atlas);
		addChild(cumulusClouds);
	}

	/**
	 * Called from the sky's update with the sky size in sky units.
	 */
	void update(float width, float height) {
		cumulusClouds.update(width, height);
	}
}
