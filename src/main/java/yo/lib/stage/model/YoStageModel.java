package yo.lib.stage.model;

public class YoStageModel {
}
