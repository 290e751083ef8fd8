package yo.lib.stage.sky;

public class SkyPart {
}
