package yo.lib.stage.landscape;

/**
 * What changed in FavoriteLandscapes since its last dispatch.
 */
public class FavoriteLandscapesDelta {
	public boolean all = false;
}
