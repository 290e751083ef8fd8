package yo.lib.effects.water;

import rs.lib.InterpolatorPoint;
import rs.lib.interpolation.Interpolator;

public class WindToWaterColorInterpolatorForRiver extends Interpolator
{
	/**
	 * Shared instance; the constructor stays public, so separate instances can also be built.
	 */
	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();
	
	public WindToWaterColorInterpolatorForRiver ()
	{
		super(new InterpolatorPoint[] 
		{
				new InterpolatorPoint(0, 0x7DA8), 
				new InterpolatorPoint(20, 0x1A2328)
		});
	}
}
