package yo.lib.stage.sky.model;

/**
 * Keyed by moon screen elevation in degrees: the moon looks larger near the horizon.
 */
public class MoonDiameterInterpolator extends SunDiameterInterpolator {
	public static MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

	public MoonDiameterInterpolator() {
		super(new float[] {0, 10, 25}, new float[] {30, 24, 20});
	}
}
