/*
 * Maps wind speed to sea water colour for the shared static instance. The wind-0 point is the same
 * as the pond and river ones, but the wind-20 point differs.
 */
package yo.lib.effects.water;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;

public class WindToWaterColorInterpolatorForSea extends Interpolator {
	
	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

	public WindToWaterColorInterpolatorForSea ()
	{
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput()
	{
		
		InterpolationPoint[] v = {
				new InterpolationPoint(0, 0x7DA8), 
				new InterpolationPoint(20, 0x06184B)};
		return v;
	}
}
