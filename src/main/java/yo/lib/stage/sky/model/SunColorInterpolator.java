/*
 * Maps screen elevation to a sun disk color through a fixed table read by SkyModel.getSunColor via
 * the shared instance.
 */
package yo.lib.stage.sky.model;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;

public class SunColorInterpolator extends Interpolator {
	
	public static SunColorInterpolator instance = new SunColorInterpolator();

	public SunColorInterpolator() {
		super(createInput());
	}
	
	private static InterpolationPoint<Integer>[] createInput() {
		// Elevations ascend from -12 to 25; the color is the same at 5, 12 and 25.
		return new InterpolationPoint[] {
			new InterpolationPoint(-12, 0xED7524),
			new InterpolationPoint(-2, 0xE77A33),
			new InterpolationPoint(-1, 0xFFFFCC),
			new InterpolationPoint(2.5f, 0xFFF39A),
			new InterpolationPoint(4.0f, 0xFFF7B8),
			new InterpolationPoint(5.0f, 0xFFFFFF),
			new InterpolationPoint(12, 0xFFFFFF),
			new InterpolationPoint(25, 0xFFFFFF)			
		};
	}
}
