package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in a YoStageModel since its last dispatch.
 */
public class YoStageModelDelta {
	public boolean all = false;
	public boolean day = false;
	public boolean weather = false;
	/**
	 * The light (sun and moon, clouds) changed, so colour transforms must be found again.
	 */
	public boolean light = false;
	/**
	 * The air between the viewer and far objects (mist, precipitation) changed.
	 */
	public boolean air = false;
	public MomentModelDelta momentModelDelta = null;
}
