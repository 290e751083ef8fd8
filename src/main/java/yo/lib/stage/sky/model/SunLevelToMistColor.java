/*
 * Maps sun elevation to a mist color; its highest point takes SkyModel.TOP_OVERCAST_COLOR as it is
 * when the table is built.
 */
package yo.lib.stage.sky.model;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;

public class SunLevelToMistColor extends Interpolator {

	public static SunLevelToMistColor instance = new SunLevelToMistColor();
	
	public SunLevelToMistColor() {
		super(createInput());
	}
	
	private static InterpolationPoint<Integer>[] createInput() {
		return new InterpolationPoint[] {
			new InterpolationPoint(-12, 0x202020),
			new InterpolationPoint(-5, 0x404040),
			new InterpolationPoint(0, 0x808080),
			new InterpolationPoint(5, SkyModel.TOP_OVERCAST_COLOR)
		};
	}
}
