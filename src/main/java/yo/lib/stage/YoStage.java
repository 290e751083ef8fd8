package yo.lib.stage;

public class YoStage {
}
