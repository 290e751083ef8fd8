package yo.lib.stage.sky.model;

import yo.lib.stage.model.YoStageModelDelta;

/**
 * What changed in a SkyModel since its last dispatch.
 */
public class SkyModelDelta {
	/**
	 * The stage change that caused this one, or null.
	 */
	public YoStageModelDelta stageDelta = null;
	public boolean location = false;
	public boolean size = false;
	public boolean mist = false;
}
