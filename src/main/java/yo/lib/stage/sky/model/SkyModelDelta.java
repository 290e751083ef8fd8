package yo.lib.stage.sky.model;

public class SkyModelDelta {
}
