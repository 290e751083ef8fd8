package yo.lib.effects.water;

import rs.lib.InterpolatorPoint;
import rs.lib.interpolation.Interpolator;

/**
 * Interpolates wind speed to a pond water color between two key points, at inputs 0 and 20.
 */
public class WindToWaterColorInterpolatorForPond extends Interpolator {
	
	public WindToWaterColorInterpolatorForPond () 
	{
		super(createInput());
	}
	
	private static InterpolatorPoint[] createInput()
	{
		InterpolatorPoint[] v = {
				new InterpolatorPoint(0, 0x7DA8), 
				new InterpolatorPoint(20, 0x1A2328)};
		return v;
	}
}
