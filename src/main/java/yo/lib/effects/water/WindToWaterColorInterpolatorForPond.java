/*
 * Maps wind speed to pond water colour. It gives the base Interpolator two points, one at wind 0
 * and one at wind 20.
 */
package yo.lib.effects.water;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;

public class WindToWaterColorInterpolatorForPond extends Interpolator {
	
	public WindToWaterColorInterpolatorForPond () 
	{
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput()
	{
		InterpolationPoint[] v = {
				new InterpolationPoint(0, 0x7DA8), 
				new InterpolationPoint(20, 0x1A2328)};
		return v;
	}
}
