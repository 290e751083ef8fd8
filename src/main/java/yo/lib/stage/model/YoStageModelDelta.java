package yo.lib.stage.model;

public class YoStageModelDelta {
}
