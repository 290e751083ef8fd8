package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;

/**
 * What a landscape needs from the stage that shows it.
 */
public interface ILandscapeHost {
	YoStageModel getStageModel();
}
