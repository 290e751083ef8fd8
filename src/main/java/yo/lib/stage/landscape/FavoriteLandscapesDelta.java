package yo.lib.stage.landscape;

public class FavoriteLandscapesDelta {
}
