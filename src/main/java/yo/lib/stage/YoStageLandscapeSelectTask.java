package yo.lib.stage;

public class YoStageLandscapeSelectTask {
}
