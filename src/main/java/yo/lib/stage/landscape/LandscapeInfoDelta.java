package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo since its last dispatch.
 */
public class LandscapeInfoDelta {
	public boolean horizonLevel = false;
}
