/*
 * Maps wind speed to river water colour from two points, at wind 0 and wind 20. One shared object
 * is kept in the static instance.
 */
package yo.lib.effects.water;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;

public class WindToWaterColorInterpolatorForRiver extends Interpolator
{
	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();
	
	public WindToWaterColorInterpolatorForRiver ()
	{
		super(new InterpolationPoint[] 
		{
				new InterpolationPoint(0, 0x7DA8), 
				new InterpolationPoint(20, 0x1A2328)
		});
	}
}
