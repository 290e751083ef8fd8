package yo.lib.stage.landscape;

public class LandscapeInfoDelta {
}
