package yo.lib.stage.sky.model;

/**
 * Keyed by sun screen elevation in degrees: the sun looks larger near the horizon.
 */
public class SunDiameterInterpolator {
	public static SunDiameterInterpolator instance = new SunDiameterInterpolator();

	private final float[] myX;
	private final float[] myY;

	public SunDiameterInterpolator() {
		this(new float[] {0, 10, 25}, new float[] {SkyModel.DEFAULT_SUN_DIAMETER * 1.4f, SkyModel.DEFAULT_SUN_DIAMETER * 1.1f, SkyModel.DEFAULT_SUN_DIAMETER});
	}

	protected SunDiameterInterpolator(float[] x, float[] y) {
		myX = x;
		myY = y;
	}

	/**
	 * Linear between the keys; the end values hold outside them.
	 */
	public Float get(float x) {
		int n = myX.length;
		if (x <= myX[0]) return myY[0];
		for (int i = 1; i < n; i++) {
			if (x <= myX[i]) {
				float progress = (x - myX[i - 1]) / (myX[i] - myX[i - 1]);
				return myY[i - 1] + (myY[i] - myY[i - 1]) * progress;
			}
		}
		return myY[n - 1];
	}
}
